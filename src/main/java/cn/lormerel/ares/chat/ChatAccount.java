/*
 * Wraps an Account for chat features, passing profile and setting reads and writes through to it,
 * with fixed fallbacks when the account is null: empty strings, zero, false, and true for hidden.
 * It also tracks which local storage provider the chat store uses, defaulting to internal storage.
 * isAvailable asks StorageManager whether that provider is ready. setLocalStorageProviderId
 * switches through switchLocalStorage, which reaches ChatLocalStore, and records the new id only
 * if the switch did not throw.
 */
package cn.lormerel.ares.chat;

import android.content.Context;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.StorageManager;
import cn.lormerel.ares.framework.log.MLog;

public class ChatAccount {
    private static String TAG = "Account";

    // 本地存储默认为内部存储
    private String mLocalStorageProviderId = "Internal Storage";

    /**
     * May be null, because ChatAccountManager wraps whatever AccountManager returns; every
     * accessor below checks for null first.
     */
    private Account mAccount;

    public ChatAccount(Context context, Account account) {
        mAccount = account;
        loadChatAccount(context, account);
    }

    private synchronized void loadChatAccount(Context context, final Account account) {
    }

    /**
     * Check if the local storage is available.
     */
    public boolean isAvailable(Context context) {
        String localStorageProviderId = getLocalStorageProviderId();
        if (localStorageProviderId == null) {
            return true;
        }
        StorageManager storageManager = StorageManager.getInstance(context);
        if (!storageManager.isReady(localStorageProviderId)) {
            return false;
        }
        return true;
    }

    public String getLocalStorageProviderId() {
        return mLocalStorageProviderId;
    }

    /**
     * Does nothing when the id is unchanged. If the switch throws LormeRelException, it is logged
     * and the old id stays; for example, a failed move from "Internal Storage" to another provider
     * leaves getLocalStorageProviderId returning "Internal Storage".
     */
    public void setLocalStorageProviderId(Context context, String localStorageProviderId) {
        if (!mLocalStorageProviderId.equals(localStorageProviderId)) {
            boolean success = false;
            try {
                switchLocalStorage(context, localStorageProviderId);
                success = true;
            } catch (LormeRelException e) {
                MLog.e(TAG, "Switching local storage provider from " + mLocalStorageProviderId + " to " + localStorageProviderId + " failed.", e);
            } finally {
                if (success) {
                    mLocalStorageProviderId = localStorageProviderId;
                }
            }
        }
    }

    /**
     * Checks for equality again so that callers who use it directly do not switch to the current
     * provider. It never updates mLocalStorageProviderId, so callers who want the new id recorded
     * should go through setLocalStorageProviderId.
     */
    public void switchLocalStorage(Context context, String newStorageProviderId) throws LormeRelException {
        if (!mLocalStorageProviderId.equals(newStorageProviderId)) {
            getChatLocalStore(context).switchLocalStorage(newStorageProviderId);
        }
    }

    /**
     * Looked up again through ChatLocalStore.getInstance on each call, keyed by this wrapper and
     * the context; it can throw LormeRelException.
     */
    public ChatLocalStore getChatLocalStore(Context context) throws LormeRelException {
        return ChatLocalStore.getInstance(this, context);
    }


    public String getUuid() {
        return mAccount==null?"":mAccount.getUuid();
    }

    public String getEmail() {
        return mAccount==null?"":mAccount.getEmail();
    }

    public String getPassword() {
        return mAccount==null?"":mAccount.getPassword();
    }


    public String getNickName() {
        return mAccount==null?"":mAccount.getNickName();
    }

    public String getAvatar() {
        return mAccount==null?"":mAccount.getAvatar();
    }

    public int getAccountNumber() {
        return mAccount==null?0:mAccount.getAccountNumber();
    }

    /**
     * 是否隐藏账户
     */
    public boolean isHideAccount(){
        // A missing account is treated as hidden, so isMailUser below returns false for it.
        return mAccount==null?true:mAccount.isHideAccount();
    }

    public Account getBaseAccount(){
        return mAccount;
    }


    public boolean isShowWorkspace() {
        return mAccount==null?false:mAccount.isShowWorkspace();
    }

    public void setShowWorkspace(boolean showWorkspace) {
        if(mAccount!=null) mAccount.setShowWorkspace(showWorkspace);
    }

    public boolean isChatNotify() {
        return mAccount==null?false:mAccount.isChatNotify();
    }


    public boolean isOaNotify() {
        return mAccount==null?false:mAccount.isOaNotify();
    }

    //该账号工作空间是否是授权了的(或者不需要授权)
    public boolean isAuthenticated(){
        if(mAccount==null) return false;

        if(mAccount.isMailUser()){
            return mAccount.isAuthenticated();
        }
        return !mAccount.isWorkspacePswError();

    }

    /**
     * 获取当前账号最后一次群好友异步同步时间
     */
    public long getAsyncGroupLastTime() {
        return mAccount==null?0:mAccount.getAsyncGroupLastTime();
    }

    /**
     * 设置当前账号最后一次群好友异步同步时间
     */
    public void setAsyncGroupLastTime(long asyncGroupLastTime) {
        if(mAccount!=null) {
            mAccount.setAsyncGroupLastTime(asyncGroupLastTime);
        }
    }

    public boolean isSoundPlayWithSpeakerphoneOn() {
        return mAccount==null?false:mAccount.isSoundPlayWithSpeakerphoneOn();
    }


    public void setSoundPlayWithSpeakerphoneOn(boolean soundPlayWithSpeakerphoneOn) {
        if(mAccount!=null) mAccount.setSoundPlayWithSpeakerphoneOn(soundPlayWithSpeakerphoneOn);
    }

    /**
     * 是否可以弹窗通知
     */
    public boolean canNotifyMsgAboutWindowsLogin(){
        return !isWindowsClientLogined() || isWindowsClientLoginedTurnOnNotice();
    }

    /**
     * 是否Windows端登录中
     */
    public boolean isWindowsClientLogined() {
        return mAccount==null?false:mAccount.isWindowsClientLogined();
    }

    public void setWindowsClientLogined(boolean isWindowsClientLogined) {
        if(mAccount!=null) mAccount.setWindowsClientLogined(isWindowsClientLogined);
    }

    /**
     * 当用户登录Windows端时，是否仍进行消息提醒
     * @return true表示当Windows端登录时，当前账号还要进行通知，false为不通知
     */
    public boolean isWindowsClientLoginedTurnOnNotice() {
        return mAccount==null?false:mAccount.isWindowsClientLoginedTurnOnNotice();
    }

    public void setWindowsClientLoginedTurnOnNotice(boolean windowsClientLoginedTurnOnNotice) {
        if(mAccount!=null) mAccount.setWindowsClientLoginedTurnOnNotice(windowsClientLoginedTurnOnNotice);
    }


    /**
     * 设置这个邮箱下最后一次消息时间戳
     */
    public void setConversationLastMagTime(long lastMagTime) {
        if(mAccount!=null) mAccount.setConversationLastMagTime(lastMagTime);
    }


    /**
     * 这个邮箱最后一次消息时间戳
     */
    public long getConversationLastMagTime() {
        return mAccount==null?0:mAccount.getConversationLastMagTime();
    }

    /**
     * 是否不隐藏，且非oa用户
     */
    public boolean isMailUser(){
        if(mAccount ==null || mAccount.isHideAccount()){
            return false;
        }
        return mAccount.isMailUser();
    }

}
