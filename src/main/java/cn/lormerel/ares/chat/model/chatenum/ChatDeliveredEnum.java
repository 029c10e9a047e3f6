package cn.lormerel.ares.chat.model.chatenum;

/**
 * Ordinals are 0 for not delivered and 1 for delivered.
 */
public enum ChatDeliveredEnum {
    /**
     * 否
     */
    UN_DELIVERED ,
    /**
     * 是
     */
    DELIVERED
    }
