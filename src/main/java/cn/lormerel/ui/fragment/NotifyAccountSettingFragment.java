/*
 * Shows notification switches for chat messages, mail and OA items for the account named by the
 * uuid argument. decodeArguments resolves the account, and initData fills the checkboxes from it,
 * showing the OA row only when is35User is true. onClick routes both row taps and checkbox taps to
 * the matching handler. Chat and mail settings are sent together through
 * ChatController.setPushConfig, and the account and checkbox are updated in its callback. The OA
 * switch is stored on the account directly, and the activity result is set to OK on back.
 */
package cn.lormerel.ui.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ui.activity.DispalyFragmentActivity;

public class NotifyAccountSettingFragment extends BaseFragment {

    /**
     * Argument key whose value decodeArguments uses to look up the account.
     */
    public static String EXTRA_ACCOUNT_UUID = "account_uuid";

    private Account mAccount;
    private ChatController mChatController;

    protected RelativeLayout mLayoutSettingIsAccountShowNewMsgNotify;
    protected CheckBox mCheckBoxIsAccountShowNewMsgNotify;

    protected RelativeLayout mLayoutSettingIsAccountShowNewMailNotify;
    protected CheckBox mCheckBoxIsAccountShowNewMailNotify;


    protected RelativeLayout mLayoutSettingIsAccountShowNewOANotify;
    protected CheckBox mCheckBoxIsAccountShowNewOANotify;
    protected View oaLineView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_account_setting;
    }

    @Override
    public void decodeArguments() {
        // Without arguments mAccount stays null, and initData dereferences it, so the fragment
        // needs the uuid argument.
        if (getArguments() != null) {
            String accountUuid = getArguments().getString(EXTRA_ACCOUNT_UUID);
            mAccount = AccountManager.getInstance(getActivity()).getAccount(accountUuid);
        }
    }

    @Override
    public void initView(View rootView) {
        mLayoutSettingIsAccountShowNewMsgNotify = (RelativeLayout) rootView.findViewById(R.id.layout_setting_is_account_new_msg_notify);
        mCheckBoxIsAccountShowNewMsgNotify = (CheckBox) rootView.findViewById(R.id.cb_is_account_new_msg_notify);

        mLayoutSettingIsAccountShowNewMailNotify = (RelativeLayout) rootView.findViewById(R.id.layout_setting_is_account_new_mail_notify);
        mCheckBoxIsAccountShowNewMailNotify = (CheckBox) rootView.findViewById(R.id.cb_is_account_show_mail_notify);

        mLayoutSettingIsAccountShowNewOANotify = (RelativeLayout) rootView.findViewById(R.id.layout_setting_is_account_new_oa_notify);
        mCheckBoxIsAccountShowNewOANotify = (CheckBox) rootView.findViewById(R.id.cb_is_account_show_oa_notify);
        oaLineView=rootView.findViewById(R.id.view_account_oa_line);
    }

    @Override
    public void initData() {
        ((DispalyFragmentActivity) getActivity()).setToolBarTitle(mAccount.getEmail());
        mCheckBoxIsAccountShowNewMsgNotify.setChecked(mAccount.isChatNotify());
        mCheckBoxIsAccountShowNewMailNotify.setChecked(mAccount.isMailNotify());
        mCheckBoxIsAccountShowNewOANotify.setChecked(mAccount.isOaNotify());
        // The OA row and its divider line are shown or hidden together.
        if(mAccount.is35User()){
            mLayoutSettingIsAccountShowNewOANotify.setVisibility(View.VISIBLE);
            oaLineView.setVisibility(View.VISIBLE);
        }else{
            mLayoutSettingIsAccountShowNewOANotify.setVisibility(View.GONE);
            oaLineView.setVisibility(View.GONE);
        }

        mChatController = ChatController.getInstance(LormeRelApplication.getInstance());
    }

    @Override
    public void setListener() {
        mLayoutSettingIsAccountShowNewMsgNotify.setOnClickListener(this);
        mCheckBoxIsAccountShowNewMsgNotify.setOnClickListener(this);

        mLayoutSettingIsAccountShowNewMailNotify.setOnClickListener(this);
        mCheckBoxIsAccountShowNewMailNotify.setOnClickListener(this);

        mLayoutSettingIsAccountShowNewOANotify.setOnClickListener(this);
        mCheckBoxIsAccountShowNewOANotify.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Row cases have no break on purpose. A row tap flips its checkbox and falls into the
        // checkbox case, so both paths run the same handler with the new checked state. A direct
        // checkbox tap has already toggled the box before the click listener runs.
        switch (v.getId()) {
            case R.id.layout_setting_is_account_new_msg_notify:
                mCheckBoxIsAccountShowNewMsgNotify.setChecked(!mCheckBoxIsAccountShowNewMsgNotify.isChecked());
            case R.id.cb_is_account_new_msg_notify:
                toggleMsgPushSetting();
                break;
            case R.id.layout_setting_is_account_new_mail_notify:
                mCheckBoxIsAccountShowNewMailNotify.setChecked(!mCheckBoxIsAccountShowNewMailNotify.isChecked());
            case R.id.cb_is_account_show_mail_notify:
                toggleMailPushSetting();
                break;
            case R.id.layout_setting_is_account_new_oa_notify:
                mCheckBoxIsAccountShowNewOANotify.setChecked(!mCheckBoxIsAccountShowNewOANotify.isChecked());
            case R.id.cb_is_account_show_oa_notify:
                // The OA setting is only stored on the account, with no push config call.
                mAccount.setOaNotify(mCheckBoxIsAccountShowNewOANotify.isChecked());
                break;
        }
    }

    /**
     * Sends the full push config: the new chat value from the checkbox plus the account's current
     * mail value, so mail is resent unchanged. On success the account takes the new value. On
     * failure the account and the checkbox both get the opposite value, which undoes the tap. For
     * example, turning chat on and failing leaves chat off in both places.
     */
    private void toggleMsgPushSetting() {
        String email = mAccount.getEmail();
        boolean receivePushWhenPcOnline = mAccount.isWindowsClientLoginedTurnOnNotice();
        boolean pushDetail = GlobalPreferences.isNotifyDetails();
        final boolean msgSetting = mCheckBoxIsAccountShowNewMsgNotify.isChecked();
        final boolean emailSetting = mAccount.isMailNotify();
        mChatController.setPushConfig(email, receivePushWhenPcOnline, pushDetail, msgSetting, emailSetting, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                mAccount.setChatNotify(msgSetting);
                mCheckBoxIsAccountShowNewMsgNotify.setChecked(msgSetting);
            }

            @Override
            public void onFail() {
                mAccount.setChatNotify(!msgSetting);
                mCheckBoxIsAccountShowNewMsgNotify.setChecked(!msgSetting);
            }
        });
    }

    /**
     * Works like toggleMsgPushSetting with the roles swapped: mail comes from the checkbox and
     * chat from the account. The chat value sent is the one last confirmed into mAccount.
     */
    private void toggleMailPushSetting() {
        String email = mAccount.getEmail();
        boolean receivePushWhenPcOnline = mAccount.isWindowsClientLoginedTurnOnNotice();
        boolean pushDetail = GlobalPreferences.isNotifyDetails();
        final boolean msgSetting = mAccount.isChatNotify();
        final boolean emailSetting = mCheckBoxIsAccountShowNewMailNotify.isChecked();
        mChatController.setPushConfig(email, receivePushWhenPcOnline, pushDetail, msgSetting, emailSetting, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                mAccount.setMailNotify(emailSetting);
                mCheckBoxIsAccountShowNewMailNotify.setChecked(emailSetting);
            }

            @Override
            public void onFail() {
                mAccount.setMailNotify(!emailSetting);
                mCheckBoxIsAccountShowNewMailNotify.setChecked(!emailSetting);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Sets RESULT_OK on every back press, whether or not a switch changed, then defers to the
        // base handling.
        getActivity().setResult(Activity.RESULT_OK);
        return super.onBackPressed();
    }
}
