/*
 * Shows the notice messages of one chat account as a paged list that can be swiped to refresh, and
 * marks a notice read when it is opened. initData picks the account and asks for the first page;
 * each page arrives through NoticeMsgCallback and is applied on the UI thread. A first page (skip
 * 0) replaces the list and installs the load-more listener, which asks for later pages using the
 * current row count as the skip. When opened from a notification, the matching notice's detail
 * page opens once its page has loaded, and Back then leads to the main screen.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.NoticeMsgManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.NoticeMsgCallback;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.chat.ui.adapter.viewholder.NoticeMsgViewHolder;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.ViewUtil;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import java.util.List;

public class NoticeMsgListActivity extends BaseActivity{

    /**
     * Intent extra keys: the account uuid, the notice id to open, and the from-notification flag,
     * which initData reads as an int.
     */
    public static final String ACTION_ACCOUNT_UUID = "account_uuid";
    public static final String NOTICE_MSG_ID = "notice_msg_id";
    public static final String IS_FROM_NOTIFICATION = "is_from_notification";

    /**
     * Set once onNewIntent has run, so onBackPressed skips the main-screen redirect for an
     * activity that was reused.
     */
    private boolean mHasExist;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_notice_msg_list;
    }

    RecyclerArrayAdapter mAdapter;

    EasyRecyclerView mRecyclerView;

    private String mNoticeId;

    /**
     * Set only in initData's notification branch; it gates both the automatic detail opening and
     * the Back redirect.
     */
    private boolean mIsFromNotification = false;

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    private ChatAccount mChatAccount;

    /**
     * Puts no extras, so initData takes the default-account path.
     */
    public static void start(Context context){
        Intent starter = new Intent(context, NoticeMsgListActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mHasExist = true;
        // A missing uuid extra makes equals(null) false, so this also takes the restart branch. A
        // different account finishes this instance and starts a new one, whose initData then runs
        // for that account.
        if (mChatAccount.getUuid().equals(intent.getStringExtra(NoticeMsgListActivity.ACTION_ACCOUNT_UUID))) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground and needs mChatAccount, which initData has set.
        ChatNotificationManager.getInstance(this).reset(mChatAccount);
    }

    @Override
    public void initView() {
        setToolBarTitle(getString(R.string.title_notice_list));

        mRecyclerView = (EasyRecyclerView) findViewById(R.id.recycler_view);
        ViewUtil.setRecyclerView(this, mRecyclerView);
        ViewUtil.setRecyclerViewCanRefresh(mRecyclerView);
        mAdapter = new RecyclerArrayAdapter<NoticeMsg>(this) {
            @Override
            public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new NoticeMsgViewHolder(parent);
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh restarts at skip 0, so the success handler clears the list before
                // adding the page.
                requestNotices(0);
            }
        });
    }

    @Override
    public void initData() {
        ChatAccountManager accountManager = ChatAccountManager.getInstance(this);
        // The notification path passes the flag as int 1; any other value, or none, or a uuid
        // with no matching account, takes the default account.
        ChatAccount notifiedAccount = accountManager.getAccountByUuid(getIntent().getStringExtra(ACTION_ACCOUNT_UUID));
        // Both checks must pass; otherwise mNoticeId stays null and no detail page opens
        // automatically.
        if (getIntent().getIntExtra(IS_FROM_NOTIFICATION, 0) == 1 && notifiedAccount.getBaseAccount() != null) {
            mIsFromNotification = true;
            mNoticeId = getIntent().getStringExtra(NOTICE_MSG_ID);
            mChatAccount = notifiedAccount;
            // Makes the notified account the app-wide default, so later screens that read the
            // default account see the same one.
            AccountManager.getInstance(this).setDefaultAccount(mChatAccount.getBaseAccount());
            ToastUtil.showCoustomToast(this, mChatAccount.getNickName(), mChatAccount.getEmail());
        } else {
            mChatAccount = accountManager.getDefaultAccount();
        }
        requestNotices(0);
    }

    @Override
    public void setListener() {
        mAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                NoticeMsg noticeMsg = (NoticeMsg) mAdapter.getItem(position);
                startNoticeMsgDetailPage(noticeMsg, position);
            }
        });
    }

    /**
     * Marks an unread item read, here and on the server, and redraws only its row; the detail is
     * handed the notice already read, so it reports nothing again.
     */
    private void startNoticeMsgDetailPage(NoticeMsg noticeMsg, int position) {
        if (noticeMsg.getUnread() == 1) {
            noticeMsg.setUnread(0);
            mAdapter.update(noticeMsg, position);
            NoticeMsgManager.getInstance().readNotice(this, mChatAccount, noticeMsg.get_id());
        }
        NoticeMsgDetailActivity.start(getApplicationContext(), noticeMsg);
    }

    private void requestNotices(final int skip) {
        NoticeMsgManager.getInstance().getNoticeList(this, skip, new NoticeMsgCallback() {
            @Override
            public void onGetNoticeListSuccess(final List<NoticeMsg> noticeMsgList) {
                NoticeMsgListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the spinner for both a pull refresh and a load-more, since
                        // onMoreShow also turns it on.
                        mRecyclerView.setRefreshing(false);
                        if (skip == 0) {
                            mAdapter.clear();
                        }
                        mAdapter.addAll(noticeMsgList);
                        // Runs after addAll, so the adapter count already includes this page when
                        // the row position is worked out.
                        openNoticeDetailIfFromNotification(noticeMsgList);
                        // Re-installed after each first-page load; later pages leave the existing
                        // listener in place.
                        setLoadMoreCallback(skip);
                    }
                });
            }

            @Override
            public void onGetNoticeListFail() {
                NoticeMsgListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure only the spinner stops, and rows already shown stay.
                        mRecyclerView.setRefreshing(false);
                    }
                });
            }
        });
    }

    final void setLoadMoreCallback(int skip){
        if (skip == 0) {
            mAdapter.setMore(R.layout.layout_loading_more, new RecyclerArrayAdapter.OnMoreListener() {
                @Override
                public void onMoreShow() {
                    // The row count is the skip: with 20 rows shown, the next request uses skip
                    // 20.
                    requestNotices(mAdapter.getCount());
                    mRecyclerView.setRefreshing(true);
                }
                @Override
                public void onMoreClick() {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Redirects only when there are accounts to show, the screen was opened from a
        // notification, and it has not been reused by a new intent.
        if (AccountManager.getInstance(this).getShowAccounts().size() > 0 && mIsFromNotification && !mHasExist) {
            BaseActionManager.getInstance().actionMainByPrompt(this, mIsFromNotification);
        } else {
            super.onBackPressed();
        }
    }

    final void openNoticeDetailIfFromNotification(List<NoticeMsg> noticeMsgList) {
        // mNoticeId is cleared once the notice is found, so later pages and refreshes never open
        // it again.
        if (mNoticeId == null) {
            return;
        }
        if (mIsFromNotification) {
            for (int i = 0; i < noticeMsgList.size(); i ++) {
                if (noticeMsgList.get(i).get_id().equals(mNoticeId)) {
                    mNoticeId = null;
                    // Turns the index within this page into an adapter row: 20 earlier rows plus a
                    // page of 10 gives a count of 30, so a match at i = 3 is row 30 - 10 + 3 = 23.
                    startNoticeMsgDetailPage(noticeMsgList.get(i), mAdapter.getCount() - noticeMsgList.size() + i);
                    return;
                }
            }
        }
    }
}
