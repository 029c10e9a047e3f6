/*
 * Holds no state and sends the dialog and the pressed DialogAction straight to
 * ChattingListFragment._lambda$showResendMessageDialog$6.
 */
package cn.lormerel.ares.chat.ui.fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class ChattingListFragment$$Lambda$8 implements MaterialDialog.SingleButtonCallback {
    /**
     * With no captured values, one instance made at class load serves every lambdaFactory$ caller.
     */
    private static final ChattingListFragment$$Lambda$8 instance = new ChattingListFragment$$Lambda$8();

    private ChattingListFragment$$Lambda$8() {}

    public static MaterialDialog.SingleButtonCallback lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        ChattingListFragment._lambda$showResendMessageDialog$6(dialog, action);
    }
}
