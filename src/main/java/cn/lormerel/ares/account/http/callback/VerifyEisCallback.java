/*
 * Three outcomes of a verification: pass, login forbidden, or error.
 */
package cn.lormerel.ares.account.http.callback;

public interface VerifyEisCallback {

    void verifyPass();

    void forbidLogin(String expired);

    void onError();

}
