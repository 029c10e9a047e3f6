// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.logic;

import android.content.Context;

import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.exception.MessagingException;

public class AccountUtil {
    /**
     * Domain type of a 35 mail domain.
     */
    public static final String DOMAIN_TYPE_35 = "2";

    /**
     * The stand-in keeps nothing from these: save2SharedPreferences is handed the account again,
     * and it uses no flags or caller tag.
     */
    public AccountUtil(Context context, String email, String password, Account account,
            boolean flag, String tag, boolean otherFlag) {
    }

    /**
     * The stand-in has no domain directory to ask: every address with a domain is taken as a 35
     * mail domain and gets the in-memory store. An address without a domain or an empty password
     * is refused.
     */
    public static void getProxyDomainToAccountFromDP(String email, String password, Account account)
            throws MessagingException {
        int at = email == null ? -1 : email.lastIndexOf('@');
        if (at < 1 || at == email.length() - 1) {
            throw new MessagingException("no domain in address " + email);
        }
        if (password == null || password.length() == 0) {
            throw new MessagingException("empty password");
        }
        account.setDomainType(DOMAIN_TYPE_35);
    }

    public void save2SharedPreferences(Account account) {
        C35AccountManager.getInstance().saveAccount(account);
    }
}
