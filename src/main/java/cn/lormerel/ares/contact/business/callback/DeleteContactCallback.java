package cn.lormerel.ares.contact.business.callback;

/**
 * 删除联系人回调
 */

public interface DeleteContactCallback {
    /**
     * 删除联系人成功
     *
     * @param contactId 联系人的ID
     */
    void deleteSuccess(String contactId);

    /**
     * 删除联系人失败
     *
     * @param contactId 联系人ID
     * @param exception 抛出的异常
     */
    void deleteFail(String contactId, Exception exception);
}
