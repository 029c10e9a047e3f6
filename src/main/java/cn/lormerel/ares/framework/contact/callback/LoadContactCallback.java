package cn.lormerel.ares.framework.contact.callback;

import cn.lormerel.ares.framework.contact.BaseContact;

/**
 * Result of loading one contact; null when there is none.
 */
public interface LoadContactCallback {
    void loadContact(BaseContact contact);
}
