// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.logic;

import com.c35.mtd.pushmail.beans.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts, one per email, kept in memory for the life of the process.
 */
public class C35AccountManager {
    private static C35AccountManager sInstance;
    private final List<Account> mAccounts = new ArrayList<Account>();

    public static synchronized C35AccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new C35AccountManager();
        }
        return sInstance;
    }

    /**
     * A copy of the saved accounts, so callers may delete while they walk it.
     */
    public synchronized List<Account> getAccountsFromSP() {
        return new ArrayList<Account>(mAccounts);
    }

    /**
     * Saves the account, replacing a saved one with the same email.
     */
    public synchronized void saveAccount(Account account) {
        deleteAccount(account);
        mAccounts.add(account);
    }

    public synchronized void deleteAccount(Account account) {
        for (int i = mAccounts.size() - 1; i >= 0; i--) {
            String email = mAccounts.get(i).getEmail();
            if (email == null ? account.getEmail() == null : email.equals(account.getEmail())) {
                mAccounts.remove(i);
            }
        }
    }
}
