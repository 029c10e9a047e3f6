/*
 * Plain holder of one call-log entry, filled through its setters and read back through its
 * getters.
 */
package cn.lormerel.model;

/**
 * One entry of the phone's call log, handed to the OA web page.
 */
public class CallInfo {
    private String number;
    private String remarkName;
    private int type;
    /**
     * Date is boxed, so it stays null until set and getDate can return null.
     */
    private Long date;
    private Long duration;
    private long callOffTime;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    /**
     * A duration that was never set reads as 0 instead of failing on unboxing null.
     */
    public long getDuration() {
        return duration == null ? 0 : duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public long getCallOffTime() {
        return callOffTime;
    }

    public void setCallOffTime(long callOffTime) {
        this.callOffTime = callOffTime;
    }
}
