/*
 * Event object carrying a single Account in a public field.
 */
package cn.lormerel.ares.account.event;

import cn.lormerel.ares.account.Account;

public class ForbidLoginEvent {

    public Account account;

    public ForbidLoginEvent(Account account) {
        this.account = account;
    }
}
