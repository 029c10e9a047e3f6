/*
 * Signals whether a user auth check passed or failed, with no payload.
 */
package cn.lormerel.ares.chat.callback;

public interface CheckUserAuthCallback {

	void onSuccess();

	void onFailed();

}
