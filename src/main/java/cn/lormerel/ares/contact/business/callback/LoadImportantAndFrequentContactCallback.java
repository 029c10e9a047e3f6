package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.List;

/**
 * 加载重要联系人或者经常联系人回调
 */

public interface LoadImportantAndFrequentContactCallback {
    /**
     * 加载完成
     * @param importantContactInfoWrappers 重要联系人的列表
     * @param frequentContactInfoWrappers 经常联系人的列表
     */
    void loadImportantAndFrequentContactSuccess(List<ContactInfoWrapper> importantContactInfoWrappers, List<ContactInfoWrapper> frequentContactInfoWrappers);

    /**
     * 加载失败
     * @param e 失败的异常
     */
    void loadImportantAndFrequentContactFail(Exception e);
}
