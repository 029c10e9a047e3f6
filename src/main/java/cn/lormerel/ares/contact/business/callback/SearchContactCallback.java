package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.List;

/**
 * 搜索联系人回调
 */

public interface SearchContactCallback {
    /**
     * 查询完成回调
     */
    void searchContactCallback(String searchKey, List<ContactInfoWrapper> contactInfoWrappers);
}
