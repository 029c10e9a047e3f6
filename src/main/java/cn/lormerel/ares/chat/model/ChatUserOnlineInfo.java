/*
 * Records, for one email account, which client platforms are online, as independent flags that all
 * start false.
 */
package cn.lormerel.ares.chat.model;

/**
 * Description 用户登陆信息
 */
public class ChatUserOnlineInfo implements java.io.Serializable {

    private String mEmail;

    public boolean isWindowsOnline() {
        return mWindowsOnline;
    }

    public void setWindowsOnline(boolean mWindowsOnline) {
        this.mWindowsOnline = mWindowsOnline;
    }

    public boolean isMacOnline() {
        return mMacOnline;
    }

    public void setMacOnline(boolean mMacOnline) {
        this.mMacOnline = mMacOnline;
    }

    public boolean isAndroidOnline() {
        return mAndroidOnline;
    }

    public void setAndroidOnline(boolean mAndroidOnline) {
        this.mAndroidOnline = mAndroidOnline;
    }

    public boolean isIOSOnline() {
        return mIOSOnline;
    }

    public void setIOSOnline(boolean mIOSOnline) {
        this.mIOSOnline = mIOSOnline;
    }

    public boolean isPcOnline() {
        return mPcOnline;
    }

    public void setPcOnline(boolean mPcOnline) {
        this.mPcOnline = mPcOnline;
    }



    /**
     * These flags are declared after their accessors, but they still start false on every new
     * instance, so an unfilled record reads as fully offline.
     */
    private boolean mWindowsOnline = false;//window是否在线
    private boolean mMacOnline = false;//mac是否在线
    private boolean mAndroidOnline = false;//安卓是否在线
    private boolean mIOSOnline = false;//IOS是否在线
    private boolean mPcOnline = false;//web是否在线

    /**
     * Counts only Android and iOS as mobile. Android false with iOS true gives true, while a user
     * online only on Windows, Mac or the web flag gives false.
     */
    public boolean isMobileOnline(){
        return isAndroidOnline()||isIOSOnline();
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }
}
