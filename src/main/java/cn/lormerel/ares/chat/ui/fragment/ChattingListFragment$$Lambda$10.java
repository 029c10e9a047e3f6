/*
 * Adapts a MaterialDialog.SingleButtonCallback onto the static
 * ChattingListFragment._lambda$showForwardVoiceDialog$8. The dialog and the pressed DialogAction
 * are passed through as received.
 */
package cn.lormerel.ares.chat.ui.fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class ChattingListFragment$$Lambda$10 implements MaterialDialog.SingleButtonCallback {
    /**
     * Nothing is captured, so one shared instance, built when the class loads, is returned by
     * every lambdaFactory$ call.
     */
    private static final ChattingListFragment$$Lambda$10 instance = new ChattingListFragment$$Lambda$10();

    private ChattingListFragment$$Lambda$10() {}

    public static MaterialDialog.SingleButtonCallback lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        ChattingListFragment._lambda$showForwardVoiceDialog$8(dialog, action);
    }
}
