package cn.lormerel.ares.framework.contact.callback;

import cn.lormerel.ares.framework.contact.BaseContact;

import java.util.List;

/**
 * Result of loading the contacts of a group's members.
 */
public interface LoadMemberContactCallback {
    void loadMemberContactCallback(List<BaseContact> contacts);
}
