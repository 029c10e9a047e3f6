// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.request;

public class GetIdsByIdRequest extends BaseRequest {

    /**
     * OLD: ids of mails older than the given one, newest first.
     */
    public enum GetIdsType {
        OLD
    }
}
