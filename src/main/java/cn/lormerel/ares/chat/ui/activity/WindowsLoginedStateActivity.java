/*
 * Shows a screen for when a Windows client is signed in, where the user can close it, open a
 * file-sending chat, or turn notifications on or off. onCreate finds the views, builds a
 * ChatAccount from the default account, and registers a ChatController callback that onDestroy
 * removes. A notification tap reaches the controller only when the network is active. The
 * controller's success or failure callback is filtered by email and then redraws the icon or shows
 * a toast on the UI thread.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.NetUtil;

public class WindowsLoginedStateActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    ChatAccount mChatAccount;
    protected TextView mTvClose;
    protected TextView mTvSendFile;
    protected TextView mTvSetNotification;
    private ChatController mChatController;


    /**
     * Starts this screen with no extras, so all of its state comes from the default account in
     * initData.
     */
    public static void actionIntent(Context context) {
        Intent intent = new Intent(context, WindowsLoginedStateActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_logined_state);
        setSwipeBack();

        // Order matters: initData calls setNotificationState, which reads mTvSetNotification, so
        // initView must run first.
        initView();
        initData();
        setListener();
    }

    public void initView() {
        mTvClose = (TextView) findViewById(R.id.tv_close);
        mTvSendFile = (TextView) findViewById(R.id.tv_send_file);
        mTvSetNotification = (TextView) findViewById(R.id.tv_set_notifications);
    }

    public void initData() {
        // The chat account wraps the account that AccountManager reports as the default at
        // creation time, and this is the only place it is built.
        mChatAccount = new ChatAccount(WindowsLoginedStateActivity.this, AccountManager.getInstance(WindowsLoginedStateActivity.this).getDefaultAccount());
        setNotificationState();
        mChatController = ChatController.getInstance(WindowsLoginedStateActivity.this);
        // callback is a field initializer, so it already exists here. It is registered once per
        // created screen and removed in onDestroy.
        mChatController.addCallback(callback);
    }

    public void setListener() {
        mTvClose.setOnClickListener(this);
        mTvSendFile.setOnClickListener(this);
        mTvSetNotification.setOnClickListener(this);
    }

    /**
     * 设置通知状态，图片显示
     */
    final void setNotificationState() {
        Drawable drawableNoticeOn;
        // The icon is the top drawable of the label and reflects the flag stored on mChatAccount.
        // It is re-read each time the controller reports success.
        if (mChatAccount.isWindowsClientLoginedTurnOnNotice()) {
            drawableNoticeOn = getResources().getDrawable(R.mipmap.icon_turn_on_notice);
        } else {
            drawableNoticeOn = getResources().getDrawable(R.mipmap.icon_turn_off_notice);
        }
        mTvSetNotification.setCompoundDrawablesWithIntrinsicBounds(null, drawableNoticeOn, null, null);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_close) {
            finish();
        } else if (i == R.id.tv_send_file) {
            actionSendFileChat();
        } else if (i == R.id.tv_set_notifications) {
            // With no active network the request is not sent and only a toast appears, so the icon
            // keeps its current state.
            if (!NetUtil.isActive(this)) {
                ToastUtil.showToast(this, getString(R.string.item_net_err_title));
            } else {
                // This call does not touch the icon; the result comes back later through callback.
                mChatController.setNotificationStateWhenWinClientLogined(mChatAccount);
            }
        }
    }

    /**
     * 发小文件，获取文件助手
     */
    private void actionSendFileChat() {
        // The chat's only member is the account's own email, which the doc comment calls the file
        // assistant.
        String[] emails = {mChatAccount.getEmail()};
        ChatHelper.createChatting(new ChatAccount(this, mChatAccount.getBaseAccount()), mChatController, emails, new CreateChattingCallback() {
            @Override
            public void createChattingStart() {

            }

            @Override
            public void createChattingSuccess(Conversation conversationBean) {
                // Results may arrive off the main thread, so both are posted with runOnUiThread.
                // They still use this activity as context even though finish is called right after
                // the request.
                runOnUiThread(() -> ChatHelper.actionChatingActivity(WindowsLoginedStateActivity.this, conversationBean));
            }

            @Override
            public void createChattingFailed() {
                runOnUiThread(() -> Toast.makeText(WindowsLoginedStateActivity.this, getString(R.string.create_chatting_failed), Toast.LENGTH_SHORT).show());
            }
        });
        // The screen closes as soon as the request is issued, without waiting for success or
        // failure.
        finish();
    }

    /**
     * 点击设置免打扰 结果回调
     */
    ChatControllerCallBack callback = new ChatControllerCallBack() {
        @Override
        public void setNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
            // Results can name any account, so only those whose email matches this screen's
            // account are acted on.
            if (mChatAccount.getEmail().equals(account.getEmail())) {
                runOnUiThread(() -> setNotificationState());
            }
        }

        @Override
        public void setNotificationStateWhenWinClientLoginedFailed(ChatAccount account) {
            if (mChatAccount.getEmail().equals(account.getEmail())) {
                runOnUiThread(() -> ToastUtil.showToast(WindowsLoginedStateActivity.this, getString(R.string.set_notification_failed)));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the controller from calling back into this
        // activity after it is gone.
        mChatController.removeCallback(callback);
        super.onDestroy();
    }

}
