/*
 * Shows the chat conversation list for the current account. It wraps the base adapter in a
 * header/footer adapter that holds a search header in slot 0 and, while a desktop client is signed
 * in, a notice header in slot 1. initData installs that adapter, registers mListCallback with the
 * chat controller, loads local conversations and asks whether a desktop client is logged in;
 * onDestroyView unregisters the callback. The base account's auth status drives both the error
 * banner set by pwdErrorLayoutSet and whether listLocalData loads anything at all. Most callback
 * handlers post their view changes through runOnUiThread.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.chat.ui.activity.DispalyFragmentWithBackBtnActivity;
import cn.lormerel.ares.chat.ui.activity.DisplayFragmentWithBackBtnEnum;
import cn.lormerel.ares.chat.ui.adapter.ChatSearchConversationHeader;
import cn.lormerel.ares.chat.ui.adapter.ConversationHeaderFooterAdapter;
import cn.lormerel.ares.chat.ui.adapter.ConversationWindowsLoginedHeader;
import cn.lormerel.ares.chat.ui.base.BaseConversationFragment;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Also acts as the pull-to-refresh listener and, through setListener, as the click listener for
 * the loading layout, relogin button, help link and mail-auth link.
 */
public class ConversationListFragment extends BaseConversationFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected TextView mTvWindowCommingTips;
    protected ImageView mImgHideView;
    protected View mLayoutWindowComming;//windows客户端正在来临的提示
    protected ConversationHeaderFooterAdapter mHeaderFooterAdapter;

    /**
     * Controller events for this list. Most handlers drop events whose account uuid, or email for
     * the group events, differs from mAccount, so another account's traffic never touches this
     * list.
     */
    private ChatControllerCallBack mListCallback = new ChatControllerCallBack() {

        @Override
        public void onChangeAccount(Account account) {
            // Unlike the other handlers, this one does not compare the event account with
            // mAccount; it toggles the desktop header from whatever account it is given.
            mActivity.runOnUiThread(() -> {
                if (isAdded()) {
                    if (account.isWindowsClientLogined()) {
                        addWindowsLoginedHeaderView();
                    } else {
                        removeWindowsLoginedHeaderView();
                    }
                }
            });

        }

        @Override
        public void accountAuthStart(ChatAccount account) {
            // A new progress dialog is built on each auth start and kept in fields, so the failed
            // and success handlers can dismiss it later.
            if (mAccount.getUuid().equals(account.getUuid())) {//是当前Fragment的账号才做回调处理
                mActivity.runOnUiThread(() -> {
                    //弹出dialog
                    mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(mActivity, getString(R.string.resend_authing), true);
                    mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
                    mMaterialProgressDialog.show();
                });
            }

        }

        @Override
        public void accountAuthFailed(ChatAccount account, String error) {
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    //隐藏dialog
                    if (null != mMaterialProgressDialog)
                        mMaterialProgressDialog.dismiss();
                    // A failure with no message is treated as an auth problem, so the banner is
                    // recomputed from the account status instead of showing a toast.
                    if (null != error) {
                        ToastUtil.showToast(mActivity, error);
                    } else {
                        pwdErrorLayoutSet();
                    }
                });
            }
        }

        @Override
        public void accountAuthSuccess(ChatAccount account, int accountAuthStatus) {
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    // The callback can land after the host activity has begun finishing, and
                    // dialogs or toasts shown then would target a dead window.
                    if (null != getActivity() && !getActivity().isFinishing()) {//验证Activity是否还存在
                        //隐藏dialog
                        if (null != mMaterialProgressDialog)
                            mMaterialProgressDialog.dismiss();
                        // Status 1 shows the success toast and -2 opens the auth-mail dialog; any
                        // other value only closes the progress dialog. After that the
                        // desktop-login check runs whatever the outcome.
                        if (accountAuthStatus == 1) {//验证成功
                            ToastUtil.showToast(mActivity, mActivity.getString(R.string.resend_auth_success));
                        } else if (accountAuthStatus == -2) {
                            showAuthMailDialog();
                        }
                        //不管判断结果为网络错误还是密码验证错误,在验证结束后,都需要请求Windows端是否在线的网络请求
                        mChatController.checkWindowsClientLogined(mAccount);
                    }
                });
            }
        }

        @Override
        public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage) {
            if (mAccount.getUuid().equals(account.getUuid())) {
                //收到新消息, 会有两种情况, 1:列表里没有消息会话, 或者这个消息会话置顶, 那么这个消息一定会在第一条, 2:列表里已有同样的会话, 只需要刷新那一条就可以, 这里的处理方式暂时都是刷新列表.
                listLocalData(false);
            }
        }

        @Override
        public void cleanAllChatConversationData(ChatAccount account) {
            if (mAccount.getUuid().equals(account.getUuid()) && mAdapter != null) {
                mActivity.runOnUiThread(() -> {
                    // Clears and notifies the wrapped base adapter directly rather than the header
                    // adapter.
                    mAdapter.getDatas().clear();
                    mAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public void listLocalConversationStart(ChatAccount account) {
            // mAccount is re-read from the manager's default account before the comparison, so
            // after an account switch the list follows the new default account and ignores events
            // for the old one.
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid()) && isAdded() && !mSwipeRefreshLayout.isRefreshing()) {
                setSwipeRefresh(true);
            }
        }

        @Override
        public void listLocalConversationSuccess(ChatAccount account, List<Conversation> localConversationList) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                // Loading type 1 shows the list and type 4 shows the empty state. On the empty
                // path the previous data is left in the adapter.
                if (localConversationList.size() > 0) {
                    mActivity.runOnUiThread(() -> {
                        // The success path runs on the UI thread. It stops the spinner, hands the
                        // adapter the refreshed account and list, switches the loading layout,
                        // then re-evaluates the banner.
                        setSwipeRefresh(false);
                        mHeaderFooterAdapter.setAccount(mAccount);
                        mHeaderFooterAdapter.setDatas(localConversationList);
                        mLoadingLayout.setLoadingType(1);
                        mHeaderFooterAdapter.notifyDataSetChanged();
                        pwdErrorLayoutSet();
                    });
                } else {
                    mActivity.runOnUiThread(() -> {
                        setSwipeRefresh(false);
                        mLoadingLayout.setLoadingType(4);
                        mHeaderFooterAdapter.notifyDataSetChanged();
                        pwdErrorLayoutSet();
                    });
                }
            }

        }

        @Override
        public void listLocalConversationFailed(ChatAccount account, String errStr) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                // On failure only the spinner stops; the rows already shown stay as they were.
                setSwipeRefresh(false);
            }
        }

        @Override
        public void checkWindowsClientLoginedSuccess(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    if (isAdded()) {
                        // Same toggle as the handlers around it; the account passed in carries the
                        // fresh desktop-login flag.
                        if (account.isWindowsClientLogined()) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void windowsClientState(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    if (isAdded()) {
                        if (account.isWindowsClientLogined()) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void getNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    if (isAdded()) {
                        if (account.isWindowsClientLogined()) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void setNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(() -> {
                    if (isAdded()) {
                        if (account.isWindowsClientLogined()) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void changeGroupNameSuccess(ChatAccount account, String groupID, String newGroupName) {
            // A rename reloads only when the new name is non-empty; an empty name leaves the list
            // untouched.
            if (mAccount.getEmail().equals(account.getEmail()) && !StringUtils.isEmpty(newGroupName)) listLocalData(false);
        }

        @Override
        public void deleteOrLeaveGroupSuccess(ChatAccount account, GroupCmdEnum msgType) {
            // A group left or dissolved drops its row.
            if (mAccount.getEmail().equals(account.getEmail())) listLocalData(false);
        }


    };
    MaterialDialog.Builder mMaterialProgressDialogBuilder;
    MaterialDialog mMaterialProgressDialog;


    /**
     * The tip text depends on whether notifications stay on while the desktop client is logged in.
     * It is read each time the header is built, so a change to that setting shows up on the next
     * state event.
     */
    private String getWindowLoginedTips() {
        String tips;
        if (mAccount.isWindowsClientLoginedTurnOnNotice()) {
            tips = getString(R.string.window_logined);
        } else {
            tips = getString(R.string.window_logined_no_notification);
        }
        return tips;
    }

    /**
     * Built fresh on each state event with the current tip. Hiding the promo goes through
     * showWindowsClintCommingView(false), which also stores false, so the promo stays hidden on
     * later visits too.
     */
    final void addWindowsLoginedHeaderView() {
        if (!isAdded()) return;
        showWindowsClintCommingView(false);
        mHeaderFooterAdapter.setHeaderView(1, new ConversationWindowsLoginedHeader(getWindowLoginedTips()));
        mHeaderFooterAdapter.notifyDataSetChanged();
    }

    /**
     * Removes only slot 1; the search header in slot 0 stays.
     */
    final void removeWindowsLoginedHeaderView() {

        mHeaderFooterAdapter.removeHeaderView(1);
        mHeaderFooterAdapter.notifyDataSetChanged();
    }

    @Override
    public void initView(View parent) {
        super.initView(parent);
        mLayoutWindowComming = parent.findViewById(R.id.layout_windows_client_comming);
        // The promo's visibility comes from the stored preference. This call must follow the
        // findViewById above, because showWindowsClintCommingView reads mLayoutWindowComming.
        showWindowsClintCommingView(GlobalPreferences.isIsShowWindowsClientCommingView());
        mTvWindowCommingTips = parent.findViewById(R.id.tv_window_logined_tips);
        mImgHideView = parent.findViewById(R.id.img_del);
        mTvWindowCommingTips.setText(R.string.tips_windows_client_comming);
        mImgHideView.setVisibility(View.VISIBLE);
        // Closing the promo persists the choice, so initView hides it on the next creation as
        // well.
        mImgHideView.setOnClickListener(v -> {
            GlobalPreferences.setIsShowWindowsClientCommingView(false);
            mLayoutWindowComming.setVisibility(View.GONE);
        });
        mLayoutWindowComming.setOnClickListener(v -> DispalyFragmentWithBackBtnActivity.showSimpleBack(mActivity, DisplayFragmentWithBackBtnEnum.WINDOWS_CLIENT_COMMING));//跳转到WIndows客户端
    }

    /**
     * The two branches behave differently: showing only changes visibility, while hiding also
     * writes false to the preference, which makes the hide permanent.
     */
    private void showWindowsClintCommingView(boolean isShow) {
        if (isShow) {
            mLayoutWindowComming.setVisibility(View.VISIBLE);
        } else {
            GlobalPreferences.setIsShowWindowsClientCommingView(isShow);
            mLayoutWindowComming.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        super.initData();

        // Must be created before addCallback below, because every list and header handler writes
        // to mHeaderFooterAdapter. The RecyclerView gets the wrapper, not mAdapter.
        mHeaderFooterAdapter = new ConversationHeaderFooterAdapter(mAdapter);
        mHeaderFooterAdapter.setHeaderView(0, new ChatSearchConversationHeader(getActivity()));
        mRecyclerView.setAdapter(mHeaderFooterAdapter);

        mChatController.addCallback(mListCallback);

        // The first load shows the spinner. The banner is set straight away from the stored
        // status, before any callback arrives.
        listLocalData(true);
        pwdErrorLayoutSet();
        mChatController.checkWindowsClientLogined(mAccount);//获取当前登录账号是否有windows客户端登录了
    }

    @Override
    public void setListener() {
        super.setListener();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mLoadingLayout.setOnLayoutClickListener(this);
        mReloginBtn.setOnClickListener(this);
        mChatHelpTv.setOnClickListener(this);
        mTvMailAuth.setOnClickListener(this);
    }

    /**
     * Loads only when the base account's auth status is 1. For any other status nothing is
     * requested, no callback follows and the spinner is left as it is.
     */
    public void listLocalData(boolean isShowRefreshProgress) {
        if (mAccount.getBaseAccount().getAccountAuthStatus() == 1) {
            mChatController.listLocalConversation(mAccount, isShowRefreshProgress);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.layout_loading) {
            onRefresh();
        } else if (id == R.id.btn_relogin) {//验证密码
            // While auth is unresolved, the button re-sends auth. It asks for the mail form only
            // when the status is -1 and the button still carries the resend-mail label that
            // pwdErrorLayoutSet sets for -1. For example, with status -1 and that label,
            // resendAuth(mAccount, true) runs. With status 1 it opens the screen for result with
            // request code 1001 and the account uuid instead.
            if (mAccount.getBaseAccount().getAccountAuthStatus() != 1) {
                if (mAccount.getBaseAccount().getAccountAuthStatus() == -1 && mReloginBtn.getText().equals(mActivity.getString(R.string.resend_auth_mail))) {
                    mChatController.resendAuth(mAccount, true);
                } else {
                    mChatController.resendAuth(mAccount, false);
                }
            } else {
                BaseActionManager.getInstance().showSimpleBackForResult(mActivity, 1001, mAccount.getUuid());
            }
        } else if (id == R.id.tv_chat_help) {
            // Logs an analytics event, then opens a chat with the fixed help-desk address.
            MobclickAgent.onEvent(mActivity, "login_help");
            Conversation chatConversationBean = ChatHelper.creataConversationBean("helpdesk@support.example");
            ChatHelper.actionChatingActivity(mActivity, chatConversationBean, "");
        } else if (id == R.id.tv_mail_auth) {
            // The first tap sends the auth mail; once the base account reports it was already
            // re-sent, the dialog offering another resend or support is shown instead.
            if (!mAccount.getBaseAccount().isResendAuthMail()) {
                mChatController.resendAuth(mAccount, true);
            } else {
                showAuthMailDialog();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops controller events from reaching views that have been destroyed.
        mChatController.removeCallback(mListCallback);
    }

    /**
     * Maps auth state to the banner. Status -1 shows the auth-error text, hides the mail link and
     * relabels the relogin button for resending mail. Any other non-1 status shows the in-progress
     * text with the mail link. Status 1 on an unauthenticated account shows the password-error
     * text with the email and unsubscribes all topics. Otherwise the banner is hidden. A null
     * mAccount leaves the views unchanged.
     */
    public void pwdErrorLayoutSet() {
        if (null != mAccount) {
            if (mAccount.getBaseAccount().getAccountAuthStatus() != 1) {//账号存在身份认证错误的时候
                pwdErrorLayoutShow(true);
                if (mAccount.getBaseAccount().getAccountAuthStatus() != -1) {
                    mChatPwdErrorTv.setText(mActivity.getString(R.string.account_authing));
                    mLayoutMailAuth.setVisibility(View.VISIBLE);
                } else {
                    mChatPwdErrorTv.setText(mActivity.getString(R.string.account_auth_error));
                    mLayoutMailAuth.setVisibility(View.GONE);
                    mReloginBtn.setText(mActivity.getString(R.string.resend_auth_mail));
                }
            } else if (!mAccount.isAuthenticated()) {
                mLayoutMailAuth.setVisibility(View.GONE);
                pwdErrorLayoutShow(true);
                mChatPwdErrorTv.setText(String.format(mActivity.getString(R.string.chat_pwd_error), mAccount.getEmail()));
                mChatController.unSubscripeAllTopic(mAccount);
            } else {
                pwdErrorLayoutShow(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        //下拉刷新的处理
        if (!NetUtil.isActive(getActivity())) {
            listLocalData(true);
            ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
        } else {
            mChatController.syncRemoteConversationList(mAccount, false);
        }
    }

    final void showAuthMailDialog() {
        String dialogTitle = getString(R.string.dialog_auth_mail_sended);
        String sureLabel = getString(R.string.resend_auth_mail);
        String cancleLabel = getString(R.string.ac_contac_support_action);
        String message = getString(R.string.dialog_auth_mail_message);
        // The positive button sends the auth mail again; the negative one opens the help-desk
        // chat. The message is trimmed before it is shown.
        DialogHelper.getInstance().showDialog(mActivity, dialogTitle, message.trim(), sureLabel, cancleLabel, true, (dialog, action) -> {
            mChatController.resendAuth(mAccount, true);
        }, (dialog, action) -> {
            //点击了联系服务
            Conversation chatConversationBean = ChatHelper.creataConversationBean("helpdesk@support.example");
            ChatHelper.actionChatingActivity(mActivity, chatConversationBean, "");
        });
    }

}
