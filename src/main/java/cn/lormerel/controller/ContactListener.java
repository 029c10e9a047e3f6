/*
 * Callbacks that ContactController sends to its registered listeners: search results, and the
 * start, finish and failure of loading all contacts or important contacts for an account.
 */
package cn.lormerel.controller;

import cn.lormerel.Account;
import cn.lormerel.contacts.beans.ContactAttribute;

import java.util.List;

public interface ContactListener {
    void onSearch(List<ContactAttribute> contacts);

    void loadAllContactForViewStarted(Account account);

    void loadAllContactForViewFinished(Account account, List<ContactAttribute> results);

    void loadAllContactForViewFailed(Account account);

    void loadCommonContactForViewStarted(Account account);

    void loadCommonContactForViewFinished(Account account, List<ContactAttribute> results);

    void loadCommonContactForViewFailed(Account account);

}
