/*
 * Receives the account each time a push arrives for a known account.
 */
package cn.lormerel.ares.mail.notification;

import cn.lormerel.ares.account.Account;

public interface PushMailAware {

	void onPushMail(Account account);
}
