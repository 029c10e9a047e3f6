/*
 * Shows one notice's subject and content, received as a serializable extra, and marks the notice
 * read through NoticeMsgManager when its unread flag is 1. A contact-sender entry is shown only
 * when the sender is an email address; tapping it asks BaseActionManager to open a chat with that
 * sender under the default account, with a toast if that fails.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.NoticeMsgManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.listener.ClientCallBack;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.util.ViewUtil;

public class NoticeMsgDetailActivity extends BaseActivity {

    public static final String NOTICE_ENTITY_EXTRA = "NOTICE_ID";

    private NoticeMsg mNoticeMsg;

    private View mContactSenderContainer;
    private TextView mSubjectTv, mContentTv, mContactSenderTv;

    public static void start(Context context,NoticeMsg noticeMsg) {
        Intent starter = new Intent(context, NoticeMsgDetailActivity.class);
        starter.putExtra(NOTICE_ENTITY_EXTRA,noticeMsg);
        // NEW_TASK lets callers start this screen from a context that is not an activity.
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_notice_msg_detail;
    }

    @Override
    public void initView() {
        setToolBarTitle(getString(R.string.title_notice_detail));
        mSubjectTv = findViewById(R.id.subject_tv);
        mContentTv = findViewById(R.id.content_tv);
        mContactSenderTv = findViewById(R.id.contact_sender_tv);
        mContactSenderContainer = findViewById(R.id.contact_sender_fl);
    }

    @Override
    public void initData() {
        mNoticeMsg = (NoticeMsg) getIntent().getSerializableExtra(NOTICE_ENTITY_EXTRA);
        if(mNoticeMsg == null){
            // Without a notice there is nothing to show, so the screen closes.
            finish();
        }else{
            ViewUtil.setTextView(mSubjectTv,mNoticeMsg.getSubject());
            ViewUtil.setTextView(mContentTv,mNoticeMsg.getContent());
            // Only the value 1 triggers the read call, so an already-read notice is not reported
            // again. The call goes through a ChatAccount built around the default account.
            if(mNoticeMsg.getUnread() == 1){
                Account account = AccountManager.getInstance(this).getDefaultAccount();
                ChatAccount chatAccount = new ChatAccount(this,account);
                NoticeMsgManager.getInstance().readNotice(this,chatAccount,mNoticeMsg.get_id());
            }

        }
    }

    @Override
    public void setListener() {
        // The whole contact area is hidden unless the sender is an email address, so chatting is
        // offered only to email senders.
        mContactSenderContainer.setVisibility(StringUtils.isEmail(mNoticeMsg.getSender()) ? View.VISIBLE : View.GONE);
        mContactSenderTv.setOnClickListener(view -> {
            Account account = AccountManager.getInstance(this).getDefaultAccount();
            // The sender is passed as a one-element recipient array. onStart and onSuccess do
            // nothing, and the failure toast is posted to the UI thread in case the callback runs
            // elsewhere.
            BaseActionManager.getInstance().createChatting(this, account.getUuid(), new String[]{mNoticeMsg.getSender()}, new ClientCallBack() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {
                    runOnUiThread(() -> ToastUtil.toast(R.string.mc_chat_start_chat_fail));
                }
            });
        });
    }



}
