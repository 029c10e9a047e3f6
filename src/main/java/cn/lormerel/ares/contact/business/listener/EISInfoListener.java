/*
 * Signals that the organization structure data should be updated.
 */
package cn.lormerel.ares.contact.business.listener;

/**
 * 需要更新组织架构数据
 */

public interface EISInfoListener {

    void notifyEISInfoUpdate();

}
