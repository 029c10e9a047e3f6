/*
 * Shows the default account's group chats in a pull-to-refresh list, and tapping a group opens its
 * chat screen. initData registers a controller callback and requests the locally stored group
 * list. The callback's start, success and failure events then drive the loading layout, the swipe
 * spinner and the adapter on the UI thread. Pulling to refresh asks the controller to sync remote
 * conversations when the network is active; otherwise it reloads local data and shows a
 * network-error toast. The callback is added in initData and removed in onDestroyView.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.ui.adapter.GroupListAdapter;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.view.MyLoadingLayout;
import cn.lormerel.ares.framework.view.recycleview.OnItemClickListener;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ConversationGroupListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Boolean argument key read into isJsutGetGroupList, which is passed unchanged to the remote
     * sync; a missing key means false.
     */
    public static final String BUNDLE_IS_SHOW_GROUP_CHATS = "is_show_group_chats";

    protected RecyclerView mRecyclerView;
    protected MyLoadingLayout mLoadingLayout;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected GroupListAdapter mGroupListAdapter;
    /**
     * Starts empty and is handed to the adapter at construction; later results reach the adapter
     * through setDatas, not through this list.
     */
    protected List<Group> mDatas;

    protected ChatController mChatController;
    /**
     * Re-read from the default account at every callback event, so it follows the account that is
     * current when results arrive.
     */
    protected ChatAccount mAccount;
    private boolean isJsutGetGroupList = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_conversation_list;
    }

    @Override
    public void decodeArguments() {
        Bundle args = getArguments();
        if (args != null){
            isJsutGetGroupList = args.getBoolean(BUNDLE_IS_SHOW_GROUP_CHATS, false);
        }
    }

    @Override
    public void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
        mLoadingLayout = (MyLoadingLayout) view.findViewById(R.id.layout_loading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_conversation_swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefreshLayout.setDistanceToTriggerSync(100);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xffffffff);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    @Override
    public void initData() {
        setRecycleView(mRecyclerView);
        mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
        mDatas = new ArrayList<>();
        mChatController = ChatController.getInstance(getActivity());
        // The callback is registered before the first local listing so that listing's start and
        // success events reach this fragment.
        mChatController.addCallback(mListCallback);
        mGroupListAdapter = new GroupListAdapter(mActivity, mAccount, mDatas, mRecyclerView);
        mRecyclerView.setAdapter(mGroupListAdapter);

        listLocalData();
    }

    @Override
    public void setListener() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mLoadingLayout.setOnLayoutClickListener(this);
        mGroupListAdapter.setOnItemClickListener(new OnItemClickListener<Group>() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Group roup, int position) {
                ChatHelper.actionChatingActivity(mActivity, roup);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Group group, int position) {
                return false;
            }
        });
    }

    public void listLocalData(){
        mChatController.listLocalGroupConversation(mAccount);
    }

    private ChatControllerCallBack mListCallback = new ChatControllerCallBack() {
        @Override
        public void listLocalGroupStart(ChatAccount account) {

            // Every event re-reads the default account and ignores events for any other account.
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (!mAccount.getUuid().equals(account.getUuid())){
                return;
            }

            // With no rows yet, the loading layout switches to type 3. With existing rows, or a
            // null adapter, the rows stay and the swipe spinner starts, unless it is already
            // spinning.
            if (mGroupListAdapter != null && mGroupListAdapter.getDatas().size() <= 0) {
                mActivity.runOnUiThread(() -> mLoadingLayout.setLoadingType(3));
            } else if (isAdded() && !mSwipeRefreshLayout.isRefreshing()) {
                setSwipeRefresh(true);
            }

        }

        @Override
        public void listLocalGroupListListSuccess(ChatAccount account, List<Group> groupList) {

            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (!mAccount.getUuid().equals(account.getUuid())){
                return;
            }

            // Results that arrive after the fragment is detached are dropped, because the updates
            // below need the hosting activity.
            if (!isAdded()){
                return;
            }

            setSwipeRefresh(false);
            // A non-empty result replaces the adapter's account and data and sets loading type 1.
            // An empty result sets type 4 and leaves the previous adapter data in place.
            if (groupList.size() > 0) {

                mActivity.runOnUiThread(() -> {
                    mGroupListAdapter.setAccount(mAccount);
                    mGroupListAdapter.setDatas(groupList);
                    mLoadingLayout.setLoadingType(1);
                    mGroupListAdapter.notifyDataSetChanged();
                });
            } else {
                mActivity.runOnUiThread(() -> {
                    mLoadingLayout.setLoadingType(4);
                    mGroupListAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public void listLocalGroupFailed(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (!mAccount.getUuid().equals(account.getUuid())){
                return;
            }

            if (!isAdded()){
                return;
            }

            // A failure only stops the spinner; the loading layout and any existing rows are left
            // as they were.
            setSwipeRefresh(false);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops controller events from touching views that no longer exist.
        mChatController.removeCallback(mListCallback);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The loading layout retries like a pull-to-refresh. The relogin button opens a screen for
        // result with request code 1001 and the account uuid. The help view logs an analytics
        // event and opens a fixed help conversation.
        if (id == R.id.layout_loading) {
            onRefresh();
        } else if (id == R.id.btn_relogin) {
            BaseActionManager.getInstance().showSimpleBackForResult(mActivity, 1001, mAccount.getUuid());
        } else if (id == R.id.tv_chat_help) {
            MobclickAgent.onEvent(mActivity,"login_help");
            Conversation conversationBean = ChatHelper.creataConversationBean("help@assistant.example");
            ChatHelper.actionChatingActivity(mActivity, conversationBean, "");
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the local listing runs again, and its start and success events set and then
        // clear the spinner.
        if (!NetUtil.isActive(getActivity())) {
            listLocalData();
            ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
            return;
        }

        mChatController.syncRemoteConversationList(mAccount, isJsutGetGroupList);
    }

    protected void setSwipeRefresh(final boolean isRefresh) {
        // Returns early when detached, since the activity and views may be gone.
        if (!isAdded())
            return;

        // Switches to the UI thread and then queues the change on the layout itself. When turning
        // on, it first sets the spinner's offset to run from 0 to 24dp, converted to pixels for
        // the current screen.
        mActivity.runOnUiThread(() -> mSwipeRefreshLayout.post(() -> {
            if (isRefresh) {
                mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mActivity.getResources()
                                .getDisplayMetrics()));
            }

            mSwipeRefreshLayout.setRefreshing(isRefresh);
        }));
    }



}
