package cn.lormerel.ares.framework.contact.callback;

/**
 * Result of sending an invitation mail from {@code accountEmail} to {@code invitedEmail}.
 */
public interface SendInvitationEmailCallback {
    void onSuccess(String accountEmail, String invitedEmail);

    void onFail(String accountEmail, String invitedEmail);
}
