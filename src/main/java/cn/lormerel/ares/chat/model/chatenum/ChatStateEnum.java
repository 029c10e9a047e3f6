package cn.lormerel.ares.chat.model.chatenum;

/**
 * DELETE sits between NORMAL and CAN_READ, with ordinal 1.
 */
public enum ChatStateEnum {
    /**
     * 正常
     */
    NORMAL ,
    /**
     * 删除
     */
    DELETE,
    /**
     * 可读
     */
    CAN_READ
}
