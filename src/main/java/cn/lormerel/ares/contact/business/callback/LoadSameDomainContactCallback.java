package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.List;

/**
 * 拉去通讯录联系人回调
 */

public interface LoadSameDomainContactCallback {
    /**
     * 加载成功
     *
     * @param contactInfoWrappers 联系人列表
     */
    void loadSameDomainContactSuccess(List<ContactInfoWrapper> contactInfoWrappers);

    /**
     * 加载失败
     *
     * @param e 失败的异常
     */
    void loadSameDomainContactFail(Exception e);
}
