/*
 * Delivers the result of a workspace-parameter request for an account.
 */
package cn.lormerel.ares.account.http.callback;

import cn.lormerel.ares.account.Account;

public interface GetWorkspaceParamsCallback {

    void onSuccess(Account userAccount);

    /**
     * Failure still passes the account, with a result code and message.
     */
    void onFailed(Account userAccount, int resultCode, String resultMsg);
}
