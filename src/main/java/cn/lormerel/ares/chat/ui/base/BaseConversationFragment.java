/*
 * Shows the default account's conversations in a pull-to-refresh list and reacts to taps and long
 * presses on its rows. initView binds the list, refresh, password-error and mail-auth views;
 * initData then configures the RecyclerView, loads the default account and the shared
 * ChatController, and builds the adapter over mDatas. initData must therefore follow initView, and
 * setListener must follow initData. Taps go through onListItemClick, which picks a destination by
 * chat type. Long presses offer pin, unpin and delete; for most chat types these go through the
 * controller, and the row changes only when a callback reports success for the same account while
 * the fragment is still added.
 */
package cn.lormerel.ares.chat.ui.base;

import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.activity.FlybyActivity;
import cn.lormerel.ares.chat.ui.activity.NoticeMsgListActivity;
import cn.lormerel.ares.chat.ui.activity.SearchConversationActivity;
import cn.lormerel.ares.chat.ui.adapter.ConversationListAdapter;
import cn.lormerel.ares.chat.ui.adapter.viewholder.ChatConversationListRecyclerHolder;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.ui.dialog.ShareDialog;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.view.DividerListItemDecoration;
import cn.lormerel.ares.framework.view.MyLoadingLayout;
import cn.lormerel.ares.framework.view.recycleview.OnItemClickListener;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseConversationFragment extends BaseFragment {
    public MyLoadingLayout mLoadingLayout;
    public ChatController mChatController;
    public ChatAccount mAccount;
    public ConversationListAdapter mAdapter;

    protected RecyclerView mRecyclerView;
    /**
     * Created empty in initData and passed to the adapter's constructor along with the account and
     * RecyclerView.
     */
    protected List<Conversation> mDatas;

    protected LinearLayout mLayoutMailAuth;
    protected TextView mTvMailAuth;

    protected LinearLayout mPwdErrorLayout;
    protected Button mReloginBtn;
    protected TextView mChatHelpTv, mChatPwdErrorTv;
    
    public SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Read only in onListItemClick: when true, opening an ordinary conversation also sets its
     * in-memory unread count to 0.
     */
    protected boolean isSearchViewClick = false;

    /**
     * 决定使用哪个Layout
     *
     * @return Layout的Resou
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_conversation_list;
    }

    /**
     * 初始化和解码Argument参数
     */
    @Override
    public void decodeArguments() {

    }

    /**
     * 初始化View跟Fragment有关操作的
     *
     * @param view 传入fragment要处理的View
     */
    @Override
    public void initView(View view) {
        // Only binds views; nothing here touches mAdapter, which does not exist until initData
        // runs.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
        mLoadingLayout = (MyLoadingLayout) view.findViewById(R.id.layout_loading);

        mPwdErrorLayout = (LinearLayout) view.findViewById(R.id.layout_chat_pwd_error);
        mReloginBtn = (Button) view.findViewById(R.id.btn_relogin);
        mChatHelpTv = (TextView) view.findViewById(R.id.tv_chat_help);
        mChatPwdErrorTv = (TextView) view.findViewById(R.id.textView_oa_pwd_error);

        mLayoutMailAuth = (LinearLayout) view.findViewById(R.id.layout_mail_auth);
        mTvMailAuth = (TextView) view.findViewById(R.id.tv_mail_auth);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_conversation_swipe);
        // The spinner cycles through these four colors while a refresh runs.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefreshLayout.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离会触发下拉刷新
        // The spinner sits on a white disc at the default size, not the large one.
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    /**
     * 初始化Data对象
     */
    @Override
    public void initData() {
        // Runs before anything else here because the adapter below needs a RecyclerView that
        // already has its layout manager and divider; mRecyclerView must already be bound by
        // initView.
        setRecycleView(mRecyclerView);

        // The account is read once. Every controller callback later compares its own account's
        // uuid with this one, so late results for another account are ignored.
        mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
        mDatas = new ArrayList<>();
        mChatController = ChatController.getInstance(getActivity());
        // The adapter also receives the RecyclerView, so setListener can only attach handlers
        // after this line has run.
        mAdapter = new ConversationListAdapter(getActivity(), mAccount, mDatas, mRecyclerView);
    }

    /**
     * Shows or hides the pull-to-refresh spinner from any thread. It does nothing when the
     * fragment is not attached, because mActivity and the layout can't be used then.
     */
    public void setSwipeRefresh(final boolean isRefresh) {
        if (!isAdded()) {
            return;
        }
        // runOnUiThread moves the work to the main thread. post then defers it until the layout
        // has been laid out, so setRefreshing(true) draws the spinner even when it is called
        // during startup.
        mActivity.runOnUiThread(() -> mSwipeRefreshLayout.post(() -> {
            if (isRefresh) {
                // When showing the spinner, its resting offset is set to run from 0 down to 24dp
                // in pixels, e.g. 48px at density 2.0. This keeps a programmatic refresh visible
                // below the top edge.
                mSwipeRefreshLayout.setProgressViewOffset(false, 0,
                        (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                                        mActivity.getResources().getDisplayMetrics()));
            }
            mSwipeRefreshLayout.setRefreshing(isRefresh);
        }));

    }

    @Override
    public void setRecycleView(RecyclerView recyclerView) {
        // The divider skips the line above the first row and starts 72dp in from the left.
        DividerListItemDecoration itemDecoration = new DividerListItemDecoration(getActivity(), 1);
        itemDecoration.setIsShowFirstItemDecoration(false);
        itemDecoration.setMarginLeftDP(72);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes never change its own size, so item updates do
        // not re-measure the whole list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * 设置监听器
     */
    @Override
    public void setListener() {
        // A plain tap and the adapter's separate view click (below) both end in onListItemClick,
        // so both open the same place.
        mAdapter.setOnItemClickListener(new OnItemClickListener<Conversation>() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Conversation itemData, int position) {
                onListItemClick(itemData);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Conversation conversation, int position) {
                // The menu always has two entries: pin or unpin, picked by the current pinned
                // flag, then delete.
                final CharSequence[] mItems;
                if (!conversation.getSticked()) {
                    mItems = new CharSequence[2];
                    mItems[0] = getString(R.string.dialog_label_sticked);
                    mItems[1] = getString(R.string.dialog_label_delete);
                } else {
                    mItems = new CharSequence[2];
                    mItems[0] = getString(R.string.dialog_label_sticked_cancel);
                    mItems[1] = getString(R.string.dialog_label_delete);
                }
                // The chosen entry is matched by comparing its text with the same string
                // resources, not by position. The labels built above and the checks below must use
                // the same resource ids.
                DialogHelper.getInstance().showListMenuDialog(getActivity(), mItems,
                        (dialog, itemView, position1, text) -> {
                            //置顶
                            if (text.equals(getString(R.string.dialog_label_sticked))) {
                                // Every type except advertisement and notice is pinned on the
                                // server with state 1. The row is marked pinned only after a
                                // success callback, and with no active network only a toast is
                                // shown.
                                if (conversation.getChatType() != ChatTypeEnum.ADVERTISE && conversation.getChatType() != ChatTypeEnum.CHAT_NOTICE) {
                                    MobclickAgent.onEvent(mContext,"conversation_stick");

                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                    } else {
                                        mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 1, new ChatControllerCallBack() {
                                            @Override
                                            public void setRemoteStickedStateSuccess(ChatAccount acct) {
                                                // A result is applied only if it belongs to the
                                                // account this fragment was built with and the
                                                // fragment is still attached. The row change then
                                                // runs on the main thread, where the adapter may be
                                                // changed.
                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    mActivity.runOnUiThread(() -> {
                                                        conversation.setSticked(true);
                                                        mAdapter.notifyDataSetChanged();
                                                    });
                                                }
                                            }

                                            @Override
                                            public void setRemoteStickedStateFailed(ChatAccount acct) {

                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    mActivity.runOnUiThread(() -> {
                                                    });
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Advertisement and notice rows are pinned only in local state
                                    // through the controller. The row is updated at once, with no
                                    // network check.
                                    mChatController.updateConversationStickedState(mAccount, conversation.getPeerId(), 1);
                                    conversation.setSticked(true);
                                    mAdapter.notifyDataSetChanged();
                                }

                                //取消置顶
                            } else if (text.equals(getString(R.string.dialog_label_sticked_cancel))) {
                                // Unpinning mirrors pinning: state 0 goes to the server for
                                // ordinary types, and the pinned flag is cleared only on success.
                                if (conversation.getChatType() != ChatTypeEnum.ADVERTISE && conversation.getChatType() != ChatTypeEnum.CHAT_NOTICE) {

                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                    } else {
                                        mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 0, new ChatControllerCallBack() {
                                            @Override
                                            public void setRemoteStickedStateSuccess(ChatAccount acct) {
                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    mActivity.runOnUiThread(() -> {
                                                        conversation.setSticked(false);
                                                        mAdapter.notifyDataSetChanged();
                                                    });
                                                }
                                            }

                                            @Override
                                            public void setRemoteStickedStateFailed(ChatAccount acct) {

                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    mActivity.runOnUiThread(() -> {
                                                    });
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Local-only unpin for advertisement and notice rows, applied
                                    // immediately.
                                    mChatController.updateConversationStickedState(mAccount, conversation.getPeerId(), 0);
                                    conversation.setSticked(false);
                                    mAdapter.notifyDataSetChanged();
                                }
                                //删除
                            } else if (text.equals(getString(R.string.dialog_label_delete))) {
                                MobclickAgent.onEvent(mContext,"conversation_delete");
                                 //固定Item需要特殊处理（只需要删除本地数据，不需要走网络）
                                if (ChatHelper.isSpecialItem(conversation.getChatType())) {
                                    // Items flagged as special are marked deleted (state 1)
                                    // locally and taken off the list straight away, with no
                                    // network check.
                                    mChatController.updateConversationDeleteState(mAccount, conversation.getPeerId(), 1);
                                    mAdapter.removeItem(conversation);
                                } else {

                                    // Other conversations need a network. The row is removed only
                                    // after the server confirms, and a failure for the same
                                    // account shows a toast.
                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                    } else {

                                        mChatController.setConversationDeleteState(mAccount, conversation.getChatType(), conversation.getPeerId(), 1, new ChatControllerCallBack() {
                                            @Override
                                            public void setRemoteDeleteStateSuccess(ChatAccount acct) {
                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    // Removal goes through the adapter, which drops the
                                                    // conversation from its data and updates the list.
                                                    mActivity.runOnUiThread(() -> mAdapter.removeItem(conversation));
                                                }
                                            }

                                            @Override
                                            public void setRemoteDeleteStateFailed(ChatAccount acct) {

                                                if (mAccount.getUuid().equals(acct.getUuid()) && isAdded()) {
                                                    mActivity.runOnUiThread(() -> {
                                                        ToastUtil.showToast(mActivity, getString(R.string.delete_conversation_failed));
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                );
                // Returning true consumes the long press, so no tap is also delivered for it.
                return true;
            }
        });

        mAdapter.setViewOnClick(new ConversationListAdapter.ViewOnClick() {
            @Override
            public void onViewClick(ChatConversationListRecyclerHolder holder, Conversation conversation) {
                onListItemClick(conversation);
            }
        });
    }

    /**
     * 判断是否弹出键盘
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        final DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        final int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * Opens whatever a row leads to, chosen by its chat type. Invite, flyby and advertisement rows
     * first set their unread count to 0 in memory, redraw the list and mark the conversation read
     * through the controller. Notice rows open the notice list without touching the unread count,
     * and every other type opens the chat screen.
     */
    public void onListItemClick(Conversation chatListBean) {
        if (chatListBean.getChatType() == ChatTypeEnum.CHAT_OA) {
        } else if (chatListBean.getChatType() == ChatTypeEnum.CHAT_INVITE) {
            chatListBean.setUnreadCount(0);
            mAdapter.notifyDataSetChanged();
            mChatController.setConversationAsRead(mAccount, chatListBean.getPeerId());

            // Opens the share flow with the share title and subtitle. If the user chooses to
            // invite by mail, the contact picker opens through the contact manager with request
            // code 203.
            ChatHelper.handleShare(getActivity(), getString(R.string.share_title), getString(R.string.share_sub_title), "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lormerel&g_f=991653", new ShareDialog.JumpToSendInviteMail() {
                @Override
                public void jumpToSendInviteMail() {
                    BaseContactManager.getInstance().actionPickContact(getActivity(), 203, null);
                }
            });
        } else if (chatListBean.getChatType() == ChatTypeEnum.CHAT_FLYBY) {
            //飞语统计：进入飞语
            MobclickAgent.onEvent(mContext,"flyby_click");

            // The unread count is cleared and the list redrawn before the controller call, so the
            // badge disappears at once, whatever the controller does next.
            chatListBean.setUnreadCount(0);
            mAdapter.notifyDataSetChanged();
            mChatController.setConversationAsRead(mAccount, chatListBean.getPeerId());
            FlybyActivity.actionStart(getActivity(), mAccount.getEmail());
        } else if (chatListBean.getChatType() == ChatTypeEnum.ADVERTISE) {
            MobclickAgent.onEvent(mContext,"into_conversation_amb");

            // Same read-clearing order as flyby, then the advertisement page opens through the
            // action manager.
            chatListBean.setUnreadCount(0);
            mAdapter.notifyDataSetChanged();
            mChatController.setConversationAsRead(mAccount, chatListBean.getPeerId());
            BaseActionManager.getInstance().gotoAdvertisePage(getActivity());
        } else if (chatListBean.getChatType() == ChatTypeEnum.CHAT_NOTICE) {
            // Notice rows only open the notice list; their unread state is left alone here.
            NoticeMsgListActivity.start(getContext());
        } else {
            /**
             * 跳转到 会话详情
             */
            MobclickAgent.onEvent(getActivity(),"chat_list_jump_to_chat");
            // 如果数据库中的未读消息数不为0，但点击了搜索结果则清0该消息
            if (chatListBean.getUnreadCount() != 0 && isSearchViewClick) {
                chatListBean.setUnreadCount(0);
            }
            // When the host is the search screen, its soft keyboard is closed first so it doesn't
            // stay open over the chat screen.
            if (mActivity instanceof SearchConversationActivity) {
                KeyboardUtils.closeSoftKeyboard(mActivity);
            }
            // Opens the chat screen for this conversation; false is passed as the helper's last
            // argument.
            ChatHelper.actionChatingActivity(getActivity(), chatListBean,false);
        }
    }

    /**
     * Shows either the conversation list or the password-error panel, never both. The list is
     * removed with GONE rather than hidden, so the error panel takes over its space.
     */
    protected void pwdErrorLayoutShow(boolean isShow) {
        mSwipeRefreshLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mPwdErrorLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
