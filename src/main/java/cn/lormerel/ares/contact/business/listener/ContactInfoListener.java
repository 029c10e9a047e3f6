/*
 * Tells listeners that one contact was added, updated or deleted, or that all contact data needs
 * reloading.
 */
package cn.lormerel.ares.contact.business.listener;

/**
 * 联系人信息变化监听
 */

public interface ContactInfoListener {

    void onContactInfoChanged(String changeContactId, ContactInfoChangeMode changeMode);

    void onNeedReloadContactsInfo();

    public enum ContactInfoChangeMode{
        //新增
        ADD,
        //更新
        UPDATE,
        //删除
        DELETE
    }
}
