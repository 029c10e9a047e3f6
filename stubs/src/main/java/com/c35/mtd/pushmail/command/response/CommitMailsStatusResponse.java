// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.response;

public class CommitMailsStatusResponse extends BaseResponse {
    /**
     * 0 when every change was applied; 1 when a mail was not in its folder or a status was unknown.
     */
    private final int mStatus;

    public CommitMailsStatusResponse(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
