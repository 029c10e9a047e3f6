/*
 * Reports whether a contact update succeeded or failed, passing back the contact involved.
 */
package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

/**
 * 更新联系人回调
 */

public interface UpdateContactCallback {
    /**
     * 更新成功
     */
    void updateContactSuccess(ContactInfoWrapper contactInfo);

    void updateContactFail(ContactInfoWrapper contactInfo, Exception e);
}
