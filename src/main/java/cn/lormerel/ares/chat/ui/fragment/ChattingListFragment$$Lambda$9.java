/*
 * Binds a ChattingListFragment and an ArrayList into a MaterialDialog.SingleButtonCallback. On a
 * button press it forwards both, plus the dialog and the DialogAction, to
 * ChattingListFragment._lambda$showForwardVoiceDialog$7.
 */
package cn.lormerel.ares.chat.ui.fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

final class ChattingListFragment$$Lambda$9 implements MaterialDialog.SingleButtonCallback {
    private final ChattingListFragment fragment;
    /**
     * The list reference given to lambdaFactory$ is stored as is, so later changes to that list
     * are seen when onClick runs.
     */
    private final ArrayList list;

    private ChattingListFragment$$Lambda$9(ChattingListFragment fragment, ArrayList list) {
        this.fragment = fragment;
        this.list = list;
    }

    public static MaterialDialog.SingleButtonCallback lambdaFactory$(ChattingListFragment fragment, ArrayList list) {
        return new ChattingListFragment$$Lambda$9(fragment, list);
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        ChattingListFragment._lambda$showForwardVoiceDialog$7(fragment, list, dialog, action);
    }
}
