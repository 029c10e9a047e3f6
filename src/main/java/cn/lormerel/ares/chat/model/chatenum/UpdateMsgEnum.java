package cn.lormerel.ares.chat.model.chatenum;

/**
 * Its single constant has ordinal 0.
 */
public enum UpdateMsgEnum {
    USER_ONLINE_UPDATE //获取已登录的用户信息进行展示
}
