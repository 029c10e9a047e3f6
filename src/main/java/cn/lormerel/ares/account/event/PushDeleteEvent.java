/*
 * Event carrying the email of the account removed by a push notification.
 */
package cn.lormerel.ares.account.event;

/**
 * @Description 推送删除账户通知
 */
public class PushDeleteEvent {
    String email;

    public PushDeleteEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
