package cn.lormerel.ares.contact.business.callback;

/**
 * 添加新联系人回调接口
 */

public interface AddNewContactCallback {

    /**
     * 添加联系人成功
     */
    void addNewContactSuccess(String contactId);

    /**
     * 添加联系人失败
     */
    void addNewContactFail(String failReason);

    /**
     * 联系人已经存在
     */
    void contactExist(String contactId);
}
