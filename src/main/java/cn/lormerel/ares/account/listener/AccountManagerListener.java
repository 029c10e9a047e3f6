/*
 * Listener base class for account events; every method is an empty no-op, so subclasses override
 * only the events they need.
 */
package cn.lormerel.ares.account.listener;

import cn.lormerel.ares.account.Account;

public class AccountManagerListener {

    public void syncUserInfoSuccess(Account userAccount){};

    public void changeAccount(Account account){}

    public void deleteAccount(Account account){}

    public void updateUserAvatarSuccess(Account account){}

    public void updateUserAvatarFail(Account account){}

    public void updateUserInfoFail(Account account){}

    public void updateUserInfoSuccess(Account account){}

}
