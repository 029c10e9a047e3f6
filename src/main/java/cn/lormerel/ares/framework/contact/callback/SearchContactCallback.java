package cn.lormerel.ares.framework.contact.callback;

import cn.lormerel.ares.framework.contact.BaseContact;

import java.util.List;

/**
 * Result of a contact search.
 */
public interface SearchContactCallback {
    void searchContactCallback(List<BaseContact> contacts);
}
