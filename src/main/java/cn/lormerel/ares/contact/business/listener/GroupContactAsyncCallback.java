package cn.lormerel.ares.contact.business.listener;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.GroupInfo;

import java.util.List;

/**
 * 群组联系人请求完成回调
 */

public interface GroupContactAsyncCallback {

    /**
     * 成功
     *
     * @param groupInfos   群组列表
     * @param contactInfos 群联系人列表
     */
    void onGroupContactAsyncSuccess(List<GroupInfo> groupInfos, List<ContactInfo> contactInfos);

    /**
     * 失败
     */
    void onGroupContactAsyncFail();


}
