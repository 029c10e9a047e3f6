package cn.lormerel.model.event;

/**
 * 账户改变通知
 */

public class NoticeAccountChange {
}
