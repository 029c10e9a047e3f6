/*
 * Wraps ChatController.lambdaSendInvitationEmail: run forwards the address array and account
 * captured by create, emails first and then the account.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;

final class SendInvitationEmailRunnable implements Runnable {

    private final ChatController controller;
    /**
     * The same array object as was passed to create; it is not copied, so later edits are seen by
     * run.
     */
    private final String[] emails;
    private final ChatAccount account;

    private SendInvitationEmailRunnable(ChatController controller, String[] emails, ChatAccount account) {
        this.controller = controller;
        this.emails = emails;
        this.account = account;
    }

    public static Runnable create(ChatController controller, String[] emails, ChatAccount account) {
        return new SendInvitationEmailRunnable(controller, emails, account);
    }

    @Override
    public void run() {
        ChatController.lambdaSendInvitationEmail(controller, emails, account);
    }
}
