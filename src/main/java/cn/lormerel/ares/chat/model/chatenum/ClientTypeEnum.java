package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：客户端类型
 */
public enum ClientTypeEnum {
    /**
     * Reordering these changes every ordinal.
     */
    WINDOW, //windows 客户端
    IOS, //ios 客户端
    ANDROID //Android 客户端

}
