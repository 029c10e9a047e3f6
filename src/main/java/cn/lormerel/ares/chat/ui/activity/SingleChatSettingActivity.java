/*
 * Shows and edits the settings of a one-to-one chat with a single peer: the peer's avatar and
 * name, new-message notification, pin to top, message history search, clearing all messages, and
 * starting a group chat from this conversation. initData reads the peer email from the launching
 * intent and fills the header from the local contact store. It then registers
 * singleChatSettingCallBack with the shared ChatController and asks it to load the stored chat
 * settings, so the switches are only set once a matching SingleChat comes back. Clicks are routed
 * through onClick to controller calls. Results return through that shared callback or through
 * per-call callbacks, and the shared callback is removed in onDestroy.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.SingleChat;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

public class SingleChatSettingActivity extends BaseActivity {
    /**
     * Extra key under which actionSingleChatSet stores the peer email that initData reads back.
     */
    private static final String ACTION_SINGLE_CHAT_ID = "single_chat_id";
    /**
     * Request code handed to the contact picker; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int SINGLE_CHAT_ADD_REQUESTCODE = 0;

    private AvatarCircleView mUserImgHeadImg;
    private TextView mUserNameTv;
    private RelativeLayout mJoinGroupChatLayout;
    private RelativeLayout mNewMessageNotifyLayout;
    private CheckBox mNewMessageNotifyCheckBox;
    private CheckBox mSetToTopCheckBox;
    private RelativeLayout mSetToTopLayout;
    private TextView mLookChatRecordTv;
    private TextView mCleanAllMessageTv;
    private ChatController mController;

    /**
     * Peer address; it identifies the chat in every controller call and is used to filter callback
     * events meant for other chats.
     */
    private String mEmail;
    private ChatAccount mChatAccount;
    /**
     * Stays null until loadLocalSingleChatInfoSuccess delivers the chat for this account and peer.
     */
    private SingleChat mSingleChat;

    private ChatController mChatController;
    /**
     * Progress dialog shown while a group chat is created from picked contacts; it is built from
     * mMaterialProgressDialogBuilder each time a pick result arrives.
     */
    MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    /**
     * Entry point for opening this screen; the email should contain "@", because
     * loadSingleChatContact cuts the fallback name at that character.
     */
    public static void actionSingleChatSet(Context context, String email) {
        Intent i = new Intent(context, SingleChatSettingActivity.class);
        i.putExtra(ACTION_SINGLE_CHAT_ID, email);
        context.startActivity(i);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_single_chat_setting;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mUserImgHeadImg = (AvatarCircleView) findViewById(R.id.img_user_head);
        mUserNameTv = (TextView) findViewById(R.id.img_user_name);
        mJoinGroupChatLayout = (RelativeLayout) findViewById(R.id.join_group_chat);
        mNewMessageNotifyLayout = (RelativeLayout) findViewById(R.id.new_message_notify);
        mNewMessageNotifyCheckBox = (CheckBox) findViewById(R.id.is_new_message_notify);
        mSetToTopLayout = (RelativeLayout) findViewById(R.id.set_to_top);
        mSetToTopCheckBox = (CheckBox) findViewById(R.id.is_set_to_top);
        mLookChatRecordTv = (TextView) findViewById(R.id.look_chat_record);
        mCleanAllMessageTv = (TextView) findViewById(R.id.d_msg_all_clean);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.setting));
        mEmail = getIntent().getStringExtra(ACTION_SINGLE_CHAT_ID);

        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        // Runs after mEmail is read, because the contact lookup and the name fallback both depend
        // on it.
        loadSingleChatContact();

        mChatController = ChatController.getInstance(this);
        // Registered before the load request so that the reply, which comes through this callback,
        // can reach this screen.
        mChatController.addCallback(singleChatSettingCallBack);
        mChatController.loadLocalSingleChatInfo(mChatAccount,mEmail);
        mMaterialProgressDialogBuilder = DialogHelper.getInstance()
                .getMaterialProgressDialogBuilder(this, getString(R.string.creating_chatting), true);

        mController = ChatController.getInstance(LormeRelApplication.getInstance());
    }

    @Override
    public void setListener() {
        mUserImgHeadImg.setOnClickListener(this);
        mJoinGroupChatLayout.setOnClickListener(this);
        mNewMessageNotifyLayout.setOnClickListener(this);
        mNewMessageNotifyCheckBox.setOnClickListener(this);
        mSetToTopLayout.setOnClickListener(this);
        mSetToTopCheckBox.setOnClickListener(this);
        mLookChatRecordTv.setOnClickListener(this);
        mCleanAllMessageTv.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addCallback in initData so the shared controller stops calling into a
        // destroyed screen.
        mChatController.removeCallback(singleChatSettingCallBack);
    }

    @Override
    public void onClick(View v) {
        // Row clicks and checkbox clicks differ: a row click flips its checkbox here first, while
        // a checkbox click has already flipped itself before onClick runs, so both paths then read
        // the new checked state.
        int i = v.getId();
        if (i == R.id.img_user_head) {
            ChatManager.getInstance().showContactInfoActivity(mEmail);
        } else if (i == R.id.join_group_chat) {
            MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_join_group");
            // The current peer goes to the picker in a one-element array together with the request
            // code; the picked emails come back in onActivityResult.
            BaseContactManager.getInstance().actionPickContact(SingleChatSettingActivity.this,
                    SINGLE_CHAT_ADD_REQUESTCODE, new String[]{mEmail});

        } else if (i == R.id.new_message_notify) {
            mNewMessageNotifyCheckBox.setChecked(!mNewMessageNotifyCheckBox.isChecked());
            toggleChatNotifyIgnore();
            if (mNewMessageNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_close_notify");
            }
        } else if (i == R.id.is_new_message_notify) {
            toggleChatNotifyIgnore();
            if (mNewMessageNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_close_notify");
            }
        } else if (i == R.id.set_to_top) {
            // The network is checked before the flip, so while offline the pin checkbox keeps its
            // old state.
            if (!NetUtil.isActive(SingleChatSettingActivity.this)) {
                ToastUtil.showToast(SingleChatSettingActivity.this, getString(R.string.item_net_err_title));
            } else {
                mSetToTopCheckBox.setChecked(!mSetToTopCheckBox.isChecked());
                // Pinned is sent as 1 and unpinned as 0; with a null callback nothing here reacts
                // to the request's outcome, so the checkbox keeps its new state either way.
                mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_SINGLE, mEmail,
                        mSetToTopCheckBox.isChecked() ? 1 : 0, null);
                if (mSetToTopCheckBox.isChecked()) {
                    MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_open_sticked");
                } else {
                    MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_close_sticked");
                }
            }
        } else if (i == R.id.is_set_to_top) {
            // The checkbox has already toggled itself from the click, so flipping it again while
            // offline undoes the change.
            if (!NetUtil.isActive(SingleChatSettingActivity.this)) {
                mSetToTopCheckBox.setChecked(!mSetToTopCheckBox.isChecked());
                ToastUtil.showToast(SingleChatSettingActivity.this, getString(R.string.item_net_err_title));
            } else {
                mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_SINGLE, mEmail,
                        mSetToTopCheckBox.isChecked() ? 1 : 0, null);
                if (mSetToTopCheckBox.isChecked()) {
                    MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_open_sticked");
                } else {
                    MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_close_sticked");
                }
            }
        } else if (i == R.id.look_chat_record) {
            MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_look_chat_record");
            ChattingMessageSearchActivity.actionChattingMessageSearchActivity(this, mEmail);
        } else if (i == R.id.d_msg_all_clean) {
            MobclickAgent.onEvent(SingleChatSettingActivity.this, "single_chat_set_clean_all_msg");
            showCleanAllSingleChatMessageDialog();
        }
    }

    /**
     * Treats the checkbox as the wanted state and sends its inverse as the ignore flag. For
     * example, checked means notify is true, so ignore is false, and on success the conversation
     * is stored with notify state 1. On failure the checkbox and the stored state are set back to
     * the opposite value, so the two stay in step.
     */
    private void toggleChatNotifyIgnore() {
        final boolean notify = mNewMessageNotifyCheckBox.isChecked();
        String accountEmail = mChatAccount.getEmail();
        final String ignoreChat = mEmail;
        mChatController.pushChatIgnore(!notify, accountEmail, ignoreChat, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                mNewMessageNotifyCheckBox.setChecked(notify);
                mChatController.updateConversationNotifyState(
                        mChatAccount
                        , ignoreChat
                        , notify ? 1 : 0);
            }

            @Override
            public void onFail() {
                // 还原原来状态
                mNewMessageNotifyCheckBox.setChecked(!notify);
                // Rolls the stored flag back as well: for notify true it writes 0.
                mChatController.updateConversationNotifyState(
                        mChatAccount
                        , ignoreChat
                        , notify ? 0 : 1);

            }
        });
    }

    private void showCleanAllSingleChatMessageDialog() {
        String dialogTitle = getString(R.string.dialog_tips);
        String dialogMessage = getString(R.string.clean_all_chat_message);
        String sureLabel = getString(R.string.sure);
        String cancleLabel = getString(R.string.dialog_cancel);
        // Messages are cleared only when the user confirms; the outcome arrives later through
        // cleanAllChatMessageSuccess or cleanAllChatMessageFail.
        DialogHelper.getInstance().showDialog(this, dialogTitle,
                dialogMessage, sureLabel, cancleLabel,
                (dialog, which) -> mChatController.cleanAllChatMessage(mChatAccount,mEmail),
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Needs mSingleChat to be set, which holds because it is only called from the load callback
     * right after assignment.
     */
    private void loadSetViewShow() {
        mNewMessageNotifyCheckBox.setChecked(mSingleChat.isNotificationBarAlert());
        mSetToTopCheckBox.setChecked(mSingleChat.isSticked());
    }

    /**
     * Looks the peer up under the default account; when there is no account or the lookup returns
     * null, a temporary contact is built from the email instead.
     */
    private void loadSingleChatContact() {
        BaseContact contact = null;
        Account account = AccountManager.getInstance(this).getDefaultAccount();
        if (account != null) {
            contact = BaseContactManager.getInstance().getContact(mEmail, account.getEmail());
        }

        if (contact == null) {
            contact = BaseContactManager.getInstance().buildTempContact(mEmail);
        }

        String name = contact.getDisplayName();
        // The avatar gets the display name before the fallback below, so an empty name is passed
        // to it unchanged.
        mUserImgHeadImg.setUserAvatarUrl(contact.getEmail(), name, contact.getAvatarUrl_S());
        if (StringUtils.isEmpty(name)) {
            // Uses the part of the address before "@": if "@" sits at index 5, substring(0, 5)
            // keeps the first five characters.
            name = mEmail.substring(0, mEmail.indexOf("@"));
        }
        mUserNameTv.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SINGLE_CHAT_ADD_REQUESTCODE) {
            final String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
            // With an empty selection nothing happens; the dialog and chat creation start only
            // when at least one contact was picked.
            if (resultPickedEmails.length > 0) {
                mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                // Not cancelable, so the user cannot dismiss it while the chat is being created
                // and then act on a half-finished state.
                mMaterialProgressDialog.setCancelable(false);
                // Builds the new chat from the picked emails; each result is moved onto the UI
                // thread before it touches the dialog or starts an activity.
                ChatHelper.createChatting(mChatAccount, mChatController, resultPickedEmails, new CreateChattingCallback() {
                    @Override
                    public void createChattingStart() {

                    }

                    @Override
                    public void createChattingSuccess(final Conversation chatConversationBean) {
                        runOnUiThread(()-> {
                            mMaterialProgressDialog.dismiss();
                            ChatHelper.actionChatingActivity(SingleChatSettingActivity.this, chatConversationBean);
                            // Closes this settings screen so that the new chat opened above
                            // replaces it.
                            finish();
                        });
                    }

                    @Override
                    public void createChattingFailed() {
                        runOnUiThread(()-> {
                            mMaterialProgressDialog.dismiss();
                            ToastUtil.showToast(SingleChatSettingActivity.this, getString(R.string.create_chatting_failed));
                        });
                    }
                });
            }
        }
    }

    /**
     * The controller reports events for every account and chat, so each handler first compares the
     * account uuid and then the peer before reacting.
     */
    private ChatControllerCallBack singleChatSettingCallBack= new ChatControllerCallBack(){
        @Override
        public void loadLocalSingleChatInfoSuccess(ChatAccount account
                , final SingleChat singleChat){
            if(account.getUuid().equals(mChatAccount.getUuid())) {
                if(singleChat.getEmail().equals(mEmail)) {
                    // Stores the chat so that loadSetViewShow can read its notification and pin
                    // flags.
                    mSingleChat = singleChat;
                    loadSetViewShow();
                }
            }
        }

        @Override
        public void cleanAllChatMessageSuccess(ChatAccount account, String peerId) {
            if(account.getUuid().equals(mChatAccount.getUuid())) {
                // Only a clear for this peer shows the success toast; events for other chats under
                // the same account are skipped.
                if(peerId.equals(mEmail)) {
                    ToastUtil.showToast(SingleChatSettingActivity.this,
                            R.string.clean_all_chat_message_success);
                }
            }
        }

        @Override
        public void cleanAllChatMessageFail(ChatAccount account, String peerId) {
            if(account.getUuid().equals(mChatAccount.getUuid())) {
                if(peerId.equals(mEmail)) {
                    ToastUtil.showToast(SingleChatSettingActivity.this,
                            R.string.clean_all_chat_message_fail);
                }
            }
        }
    };
}
