/*
 * Bridges a MaterialDialog.ListCallback to
 * ChattingListFragment._lambda$showBubbleLongClickDialog$1. It ties the list selection to a
 * fragment and a ChatMessage fixed when lambdaFactory$ was called.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.view.View;

import cn.lormerel.ares.chat.model.ChatMessage;

import com.afollestad.materialdialogs.MaterialDialog;

final class ChattingListFragment$$Lambda$4 implements MaterialDialog.ListCallback {
    private final ChattingListFragment fragment;
    private final ChatMessage message;

    private ChattingListFragment$$Lambda$4(ChattingListFragment fragment, ChatMessage message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static MaterialDialog.ListCallback lambdaFactory$(ChattingListFragment fragment, ChatMessage message) {
        return new ChattingListFragment$$Lambda$4(fragment, message);
    }

    @Override
    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
        ChattingListFragment._lambda$showBubbleLongClickDialog$1(fragment, message, dialog, view, position, text);
    }
}
