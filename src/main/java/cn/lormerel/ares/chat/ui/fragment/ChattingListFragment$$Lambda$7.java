/*
 * Connects a MaterialDialog button press to
 * ChattingListFragment._lambda$showResendMessageDialog$5. It carries the fragment and the
 * ChatMessage that were given to lambdaFactory$ when the callback was built.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.model.ChatMessage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class ChattingListFragment$$Lambda$7 implements MaterialDialog.SingleButtonCallback {
    private final ChattingListFragment fragment;
    private final ChatMessage message;

    private ChattingListFragment$$Lambda$7(ChattingListFragment fragment, ChatMessage message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static MaterialDialog.SingleButtonCallback lambdaFactory$(ChattingListFragment fragment, ChatMessage message) {
        return new ChattingListFragment$$Lambda$7(fragment, message);
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        ChattingListFragment._lambda$showResendMessageDialog$5(fragment, message, dialog, action);
    }
}
