package cn.lormerel.ares.chat.model.chatenum;

/**
 * Ordinals are 0 for MAIL and 1 for OA.
 */
public enum PushTypeEnum {
    MAIL,
    OA
}
