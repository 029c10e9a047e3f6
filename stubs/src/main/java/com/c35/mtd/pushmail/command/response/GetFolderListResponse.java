// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.response;

public class GetFolderListResponse extends BaseResponse {

    /**
     * SELFDEFINED: the user's own folders, not inbox, sent, draft, trash or spam.
     */
    public enum GetFolderType {
        SELFDEFINED
    }
}
