package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.List;

/**
 * 加载联系人回调接口
 */

public interface LoadPersonalContactCallback {
    /**
     * 加载成功
     * @param contactInfoWrappers 联系人列表
     */
    void loadPersonalContactSuccess(List<ContactInfoWrapper> contactInfoWrappers);

    /**
     * 加载失败
     * @param e 失败的异常
     */
    void loadPersonalContactFail(Exception e);
}
