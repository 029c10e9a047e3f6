/*
 * Callback contract with hooks for an operation's start, success and failure.
 */
package cn.lormerel.ares.framework.listener;

public interface ClientCallBack {
    void onStart();
    void onSuccess();
    void onFailed();
}
