/*
 * Receives AuthApi's result: email, AuthState JSON and server code, or failure text.
 */
package cn.lormerel.ares.auth;

/**
 * 认证回调接口
 */

public interface AuthCallback {
    void onSuccess(String email, String authState, String serverCode);
    void onFailure(String exception);
}
