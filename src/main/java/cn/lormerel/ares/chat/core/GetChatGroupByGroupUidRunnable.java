/*
 * Captures a lookup by group uid as a Runnable. create fixes the controller, account, uid and
 * callback, and run forwards them to ChatController.lambdaGetChatGroupByGroupUid, so the lookup
 * happens on whichever thread runs this.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;

final class GetChatGroupByGroupUidRunnable implements Runnable {

    private final ChatController controller;
    private final ChatAccount account;
    private final String groupUid;
    private final ChatControllerCallBack callback;

    private GetChatGroupByGroupUidRunnable(ChatController controller,
            ChatAccount account,
            String groupUid,
            ChatControllerCallBack callback) {
        this.controller = controller;
        this.account = account;
        this.groupUid = groupUid;
        this.callback = callback;
    }

    public static Runnable create(ChatController controller,
            ChatAccount account,
            String groupUid,
            ChatControllerCallBack callback) {
        return new GetChatGroupByGroupUidRunnable(controller, account, groupUid, callback);
    }

    @Override
    public void run() {
        // Arguments go through in the order account, groupUid, callback, which matches the static
        // method's parameter order.
        ChatController.lambdaGetChatGroupByGroupUid(controller, account, groupUid, callback);
    }
}
