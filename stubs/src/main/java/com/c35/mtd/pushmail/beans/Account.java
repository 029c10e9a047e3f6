// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

import com.c35.mtd.pushmail.logic.C35AccountManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Account {
    private String mEmail;
    private String mPassword;
    /**
     * The address to show; the stand-in's directory gives none, so lookups fall back to the email.
     */
    private String mEmailShow;
    private String mDomainType;
    /**
     * Port for attachment transfers; the in-memory store opens no socket, so it stays 0.
     */
    private int mUpdownloadport;
    private int mAutomaticCheckIntervalMinutes;
    private boolean mNotifyNewMail;
    private boolean mAutoSync;
    private boolean mShakeUnRead;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getmEmailShow() {
        return mEmailShow;
    }

    public String getDomainType() {
        return mDomainType;
    }

    public void setDomainType(String domainType) {
        this.mDomainType = domainType;
    }

    public int getUpdownloadport() {
        return mUpdownloadport;
    }

    public void setAutomaticCheckIntervalMinutes(int automaticCheckIntervalMinutes) {
        this.mAutomaticCheckIntervalMinutes = automaticCheckIntervalMinutes;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        this.mNotifyNewMail = notifyNewMail;
    }

    public void setAutoSync(boolean autoSync) {
        this.mAutoSync = autoSync;
    }

    public void setShakeUnRead(boolean shakeUnRead) {
        this.mShakeUnRead = shakeUnRead;
    }

    /**
     * "c35://" and the URL-encoded email: one in-memory mailbox per address.
     */
    public String getStoreUri() {
        try {
            return "c35://" + URLEncoder.encode(mEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes this account from the manager's saved accounts.
     */
    public void delete(C35AccountManager manager) {
        manager.deleteAccount(this);
    }
}
