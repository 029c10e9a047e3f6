/*
 * Lets the user edit one text value of an account and save it through the shared AccountManager;
 * the only type handled is ACCOUNT_NAME, the nickname. forwardContentEditActivity packs the view
 * type, starting text and account uuid into the intent, and initData unpacks them, looks up the
 * account and registers a listener on the manager. Tapping the confirm view validates the nickname
 * and sends it while a non-cancelable progress dialog is shown. The listener's success or failure
 * callback then closes that dialog and toasts the result, and onDestroy removes the listener so
 * the manager drops its reference to this activity.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.DialogHelper;

import com.afollestad.materialdialogs.MaterialDialog;

public class EdittextActivity extends BaseActivity {

    private static final String TYPE = "type";
    private static final String DEFAULT_VALUE = "defauleValue";
    private static final String ACCOUNT_UUID = "account_uuid";

    private EditText mEditText;

    private MaterialDialog mMaterialProgressDialog;

    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    private String mDefaultValue;
    private ViewType mType;

    private AccountManager mAccountManager;
    private Account mAccount;

    /**
     * Each callback ignores accounts whose uuid differs from mAccount. runOnUiThread moves the
     * dialog and toast work onto the main thread, as Android view calls require.
     */
    private AccountManagerListener mAccountManagerListener = new AccountManagerListener() {
        @Override
        public void updateUserInfoFail(Account account) {
            if(mAccount.getUuid().equals(account.getUuid())){
                EdittextActivity.this.runOnUiThread(() ->{
                    hideUpdateAccountAvatarDialog();
                    ToastUtil.showToast(EdittextActivity.this, getString(R.string.save_fail));
                });
            }
        }

        @Override
        public void updateUserInfoSuccess(Account account) {
            if(mAccount.getUuid().equals(account.getUuid())){
                EdittextActivity.this.runOnUiThread(() ->{
                    hideUpdateAccountAvatarDialog();
                    ToastUtil.showToast(EdittextActivity.this, getString(R.string.save_success));
                });
            }
        }
    };

    /**
     * defauleValue becomes the initial text of the field, and type selects which save path onClick
     * takes.
     */
    public static void forwardContentEditActivity(Context context, String accountUuid, String defauleValue, ViewType type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE, type);
        bundle.putString(DEFAULT_VALUE, defauleValue);
        bundle.putString(ACCOUNT_UUID ,accountUuid);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, EdittextActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedstanceState) {
        return R.layout.activity_set_edittext;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mEditText = (EditText) findViewById(R.id.editText);
    }

    @Override
    public void initData() {
        // Registering here pairs with removeCallback in onDestroy.
        mAccountManager = AccountManager.getInstance(this);
        mAccountManager.addCallback(mAccountManagerListener);

        Bundle bundle = getIntent().getExtras();

        // mAccount must resolve to an account, since onClick and both listener callbacks
        // dereference it.
        mAccount = mAccountManager.getAccount(bundle.getString(ACCOUNT_UUID));

        // A missing default falls back to the empty string, so the field starts blank.
        mDefaultValue = bundle.getString(DEFAULT_VALUE, "");
        mType = (ViewType)bundle.getSerializable(TYPE);
        // Only ACCOUNT_NAME sets a title and the confirm label; any other type keeps the toolbar
        // as it was.
        if (mType == ViewType.ACCOUNT_NAME) {
            setToolBarTitle(getString(R.string.setting_user_name), getString(R.string.title_create_chatting_sure));
        }
        mEditText.setText(mDefaultValue);
        // Puts the cursor after the prefilled text; for a 5-letter name it lands at index 5.
        mEditText.setSelection(mEditText.getText().toString().length());
        mEditText.requestFocus();
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {
        // Both conditions must hold: the click comes from the confirm view and the page is the
        // nickname editor.
        if (v.getId() == R.id.textView_sure && mType == ViewType.ACCOUNT_NAME) {
            String nickName = mEditText.getText().toString().trim();
            // Whitespace-only input trims to empty and is rejected before any dialog appears.
            if(null == nickName || nickName.length() == 0){
                ToastUtil.showToast(this, getString(R.string.nickname_can_not_be_empty));
            } else {
                // The dialog is shown before the request is sent, so the matching callback finds a
                // dialog to dismiss.
                shouUpdateAccountAvatarDialog(getString(R.string.saving));
                mAccount.setNickName(mEditText.getText().toString().trim());
                mAccountManager.setUserName(mAccount);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAccountManager.removeCallback(mAccountManagerListener);
    }

    /**
     * setCancelable(false) stops the user from dismissing the dialog while the save is pending.
     */
    private void shouUpdateAccountAvatarDialog(String content){
        mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this, content, true);
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
        mMaterialProgressDialog.setCancelable(false);
    }

    /**
     * Assumes shouUpdateAccountAvatarDialog ran first, since mMaterialProgressDialog stays null
     * until then.
     */
    private void hideUpdateAccountAvatarDialog(){
        mMaterialProgressDialog.dismiss();
    }


    public enum ViewType {
        ACCOUNT_NAME;
    }
}
