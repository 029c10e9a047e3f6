// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

/**
 * One status change to commit: 10 read ("1"/"0"), 11 important ("1"/"0"), 12 deleted ("1"/"0"),
 * 13 move (the value is the target folder id).
 */
public class StatusObj {
    private long mOperateTime;
    private int mStatusId;
    private String mStatusValue;

    public void setOperateTime(long operateTime) {
        this.mOperateTime = operateTime;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    public String getStatusValue() {
        return mStatusValue;
    }

    public void setStatusValue(String statusValue) {
        this.mStatusValue = statusValue;
    }
}
