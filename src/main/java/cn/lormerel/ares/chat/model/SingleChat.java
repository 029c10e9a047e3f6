package cn.lormerel.ares.chat.model;

/**
 * Settings of a one-to-one chat: the peer's email and whether it is sticked and alerts in the notification bar.
 */
public class SingleChat {
    private String email;//对方email
    private boolean sticked;//是否置顶
    private boolean notificationBarAlert;//是否通知栏提醒

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSticked() {
        return sticked;
    }

    public void setSticked(boolean sticked) {
        this.sticked = sticked;
    }

    public boolean isNotificationBarAlert() {
        return notificationBarAlert;
    }

    public void setNotificationBarAlert(boolean notificationBarAlert) {
        this.notificationBarAlert = notificationBarAlert;
    }
}
