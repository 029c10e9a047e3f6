/*
 * Turns a SwipeRefreshLayout refresh gesture into a call to
 * ChattingListFragment._lambda$setRefreshLayoutListener$4 for the fragment captured by
 * lambdaFactory$.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.support.v4.widget.SwipeRefreshLayout;

final class ChattingListFragment$$Lambda$6 implements SwipeRefreshLayout.OnRefreshListener {
    private final ChattingListFragment fragment;

    private ChattingListFragment$$Lambda$6(ChattingListFragment fragment) {
        this.fragment = fragment;
    }

    public static SwipeRefreshLayout.OnRefreshListener lambdaFactory$(ChattingListFragment fragment) {
        return new ChattingListFragment$$Lambda$6(fragment);
    }

    @Override
    public void onRefresh() {
        ChattingListFragment._lambda$setRefreshLayoutListener$4(fragment);
    }
}
