/*
 * Lists the account request kinds; Protocol.getUrl maps each one to a server path.
 */
package cn.lormerel.ares.account.http;

public enum Command {
    GET_USER_INFO,//获取用户信息
    SET_USER_INFO,//修改用户信息
    SET_USER_AVATAR, // 设置用户头像
    GET_USER_POINTS,//获取用户积分
    LOGIN_WORKSPACE,
    ADD_EMAIL,
    DISSABLE_EMAIL,
    USER_PERMISSION,

}
