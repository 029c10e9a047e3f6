/*
 * Shows the default account's contacts as a list of EISNode entries, first from a synchronous load
 * run inside a Flowable. When that load yields nothing, it starts an asynchronous fetch through
 * ContactManager, whose outcome arrives through the GroupContactAsyncCallback methods below.
 * Pull-to-refresh always takes the asynchronous path. The swipe-refresh spinner is turned on
 * before the first load and turned off by onComplete, onError or either callback. Every result
 * replaces the adapter's nodes through setNodes.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.listener.GroupContactAsyncCallback;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.GroupInfo;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.ui.adapter.EISContactAdapter;
import cn.lormerel.ares.contact.ui.fragment.EISContactFragment;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.RxUtils;

import com.umeng.analytics.MobclickAgent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subscribers.ResourceSubscriber;

import java.util.LinkedList;
import java.util.List;

/**
 * description: 邮箱联系人页面
 */

public class PersonalContactActivity extends BaseSwipeBackActivity implements GroupContactAsyncCallback {
    private Toolbar toolbar;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mEISContactListView;
    private EISContactAdapter mEisContactAdapter;
    /**
     * Starts empty and is handed to the adapter at construction; later loads pass new lists to
     * setNodes and leave this one unfilled.
     */
    private List<EISNode> mEISNodes = new LinkedList<EISNode>();
    private ContactManager mContactManager;
    private Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_contact);
        setSwipeBack();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        mAccount = AccountManager.getInstance(this).getDefaultAccount();
        mContactManager = ContactManager.getInstance();
        initView();
    }

    private void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        //设置刷新动作
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh skips the local load and asks for an async fetch; the spinner stays on until
            // onGroupContactAsyncSuccess or onGroupContactAsyncFail runs.
            mContactManager.personalContactAsync(mAccount,this);
        });

        mEISContactListView = (ListView)findViewById(R.id.listview_eis_contact);
        mEisContactAdapter = new EISContactAdapter(this, mEISNodes, mEISContactListView, EISContactFragment.WorkMode.Show);
        mEISContactListView.setAdapter(mEisContactAdapter);
        // The spinner is shown before the first load; getContactData's subscriber hides it on
        // complete or error.
        mSwipeRefreshLayout.setRefreshing(true);
        getContactData();
    }

    private void getContactData() {
        // The source emits exactly one list and then completes, so BUFFER never holds more than
        // that one item. An exception thrown by syncLoadGroupEISContact inside create reaches
        // onError instead of crashing.
        Flowable.<List<EISNode>>create(emitter -> {
            List<EISNode> eisNodeList = mContactManager.syncLoadGroupEISContact(mAccount);
            emitter.onNext(eisNodeList != null ? eisNodeList : new LinkedList<EISNode>());
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER)
                .compose(RxUtils.flowableToMain())
                .subscribe(new ResourceSubscriber<List<EISNode>>() {
                    @Override
                    public void onNext(List<EISNode> eisNodeList) {
                        // A null or empty local result falls back to the async fetch. onComplete
                        // follows right after, so the spinner is hidden while that fetch runs, and
                        // the callback fills the list later.
                        if (eisNodeList == null || eisNodeList.isEmpty()) {
                            mContactManager.personalContactAsync(mAccount,PersonalContactActivity.this);
                        } else {
                            // A non-empty local result replaces the adapter's nodes and no network
                            // fetch is made.
                            mEisContactAdapter.setNodes(eisNodeList);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onGroupContactAsyncSuccess(List<GroupInfo> groupInfoList, List<ContactInfo> contactList) {
        // Once the activity is finishing, the reload and the view updates are skipped entirely.
        if (!isFinishing()) {
            // The lists passed to the callback are not used; the node list is reloaded from
            // ContactManager on whatever thread delivers the callback, and only the view changes
            // are posted to the UI thread.
            List<EISNode> eisNodeList = mContactManager.syncLoadGroupEISContact(mAccount);
            runOnUiThread(()-> {
                mSwipeRefreshLayout.setRefreshing(false);
                // A null reload still hides the spinner but leaves the previously shown nodes in
                // place.
                if (eisNodeList != null) {
                    mEisContactAdapter.setNodes(eisNodeList);
                }
            });
        }
    }

    @Override
    public void onGroupContactAsyncFail() {
        if (!isFinishing()) {
            // A failed fetch only hides the spinner; whatever nodes were shown before stay
            // visible.
            runOnUiThread(()-> mSwipeRefreshLayout.setRefreshing(false));
        }
    }
}
