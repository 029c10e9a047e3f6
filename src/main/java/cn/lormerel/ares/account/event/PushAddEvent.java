/*
 * Payload-free event; its type alone signals that a push added an account.
 */
package cn.lormerel.ares.account.event;

/**
 * @Description 推送添加账户通知
 */
public class PushAddEvent {

    public PushAddEvent() {

    }
}
