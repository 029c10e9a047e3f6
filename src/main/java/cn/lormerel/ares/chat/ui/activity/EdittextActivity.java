/*
 * Shows a single text field for editing a value; the only mode so far renames a group. The
 * launcher passes the mode, the starting text and the group id in the intent extras. initData
 * fills the field and registers a callback with the shared ChatController, and onDestroy removes
 * it again. Pressing the toolbar's confirm button validates the name and asks the controller to
 * rename the group; the controller's success or failure event then closes the progress dialog and
 * either finishes the screen or shows an error.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;

import com.afollestad.materialdialogs.MaterialDialog;

public class EdittextActivity extends BaseActivity {

    private static final String TYPE = "type";
    private static final String DEFAULT_VALUE = "defauleValue";
    private static final String ID = "id";

    private EditText mEditText;
    private String mDefaultValue;
    private ViewType mType;
    String mGroupId;
    private ChatController mChatController;
    /**
     * Starts true, so the first confirm with an unchanged name is swallowed and only clears this
     * flag; a second confirm with the same name goes on to the request.
     */
    boolean isModifyFaile = true;
    MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    ChatAccount mChatAccount;

    /**
     * Registered with ChatController in initData and removed in onDestroy, so it receives events
     * only while this screen exists.
     */
    ChatControllerCallBack callBack = new ChatControllerCallBack() {
        @Override
        public void changeGroupNameSuccess(ChatAccount account, String groupID, String newGroupName) {

            // The controller is shared, so success events for other groups or other accounts are
            // ignored.
            if(!groupID.equals(mGroupId))
                return ;
            if(!account.getEmail().equals(mChatAccount.getEmail())) {
                return;
            }
            // UI work is posted through runOnUiThread so the dialog and toast are handled on the
            // main thread whichever thread delivers the event.
            EdittextActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isGroupNameChanging = false;
                    mMaterialProgressDialog.dismiss();
                    ToastUtil.showToast(EdittextActivity.this, getString(R.string.change_group_name_success));
                    finish();
                }
            });
        }

        @Override
        public void changeGroupNameFailed(ChatAccount account, Group group, String err) {
            // Only a failure of this screen's own pending request on this account is handled.
            if(!isGroupNameChanging || !account.getEmail().equals(mChatAccount.getEmail())) {
                return;
            }
            // After a failure the flag is set again, so the next confirm with the unchanged name
            // is once more swallowed once.
            isModifyFaile = true;
            EdittextActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag lets the next confirm send a new rename request.
                    isGroupNameChanging = false;
                    mMaterialProgressDialog.dismiss();
                    ToastUtil.showToast(EdittextActivity.this, getString(R.string.change_group_name_failed));
                }
            });
        }
    };

    /**
     * True from sending a rename until its success or failure arrives; it blocks duplicate
     * requests and filters failure events.
     */
    boolean isGroupNameChanging;


    /** * 转发 聊天内容编辑页面
     *
     * @param defauleValue  默认
     * @param id            标志， 如果是更改群名称则传入群ID
     */
    public static void forwardContentEditActivity(Context context,String defauleValue,String id,ViewType type) {
        // The mode is stored as a Serializable so initData can cast it back to ViewType.
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE, type);
        bundle.putString(DEFAULT_VALUE, defauleValue);
        bundle.putString(ID, id);

        // The context is cast to Activity before starting, so callers must pass an Activity.
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, EdittextActivity.class);

        ((Activity)context).startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedstanceState) {
        return R.layout.activity_edittext;
    }

    @Override
    protected boolean hasBackButton() {
        return true ;
    }

    @Override
    public void initView() {

        mEditText = (EditText) findViewById(R.id.editText);

    }

    @Override
    public void initData() {

        Bundle bundle = getIntent().getExtras();

        // Without extras the field stays empty and mType stays null, so confirm does nothing.
        if(bundle != null) {
            mDefaultValue =  bundle.getString(DEFAULT_VALUE);
            mType = (ViewType) bundle.getSerializable(TYPE);
            mGroupId = bundle.getString(ID);
            if(mType ==ViewType.CHATGE_GROUP_NAME )
                setToolBarTitle(getString(R.string.change_group_name),getString(R.string.title_create_chatting_sure));
            // The placeholder name for unnamed groups is not offered as text to edit, so the field
            // starts empty; the default value must be non-null whenever extras exist.
            if (mDefaultValue.equals(getResources().getString(R.string.group_no_name)))
                mEditText.setText("");
            else
                mEditText.setText(mDefaultValue);
        }

        // Puts the cursor after any prefilled text.
        mEditText.setSelection(mEditText.getText().toString().length());
        mEditText.requestFocus();


        mChatController = ChatController.getInstance(this);

        mChatController.addCallback(callBack);
        mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this,getString(R.string.change_group_name_progress),true);
        // The default account both sends the rename and is matched against each event's account.
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();

    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.textView_sure) {
                if( mType ==ViewType.CHATGE_GROUP_NAME ) {
                    String newGroupName = mEditText.getText().toString().trim();
                    // When offline a dialog is shown and no validation or request happens.
                    if(!NetUtil.isActive(this)) {
                        DialogHelper.getInstance().showNoConnectedDialog(this);
                    } else {
                        if(newGroupName.equals(mDefaultValue) && isModifyFaile) {
                            isModifyFaile =false;
                            return;
                        }
                        if(newGroupName.equals("")) {
                            ToastUtil.showToast(this,getString(R.string.group_disallow_null));
                        } else {
                            // Names are limited to 100 characters after trimming; 101 shows a
                            // toast and sends nothing.
                            if(newGroupName.length() > 100) {
                                ToastUtil.showToast(this,getString(R.string.group_name_so_long));
                            } else {
                                // A press while a request is pending is ignored.
                                if(!isGroupNameChanging) {
                                    isGroupNameChanging = true;

                                    mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                                    // Non-cancelable so the dialog stays until a success or
                                    // failure event dismisses it.
                                    mMaterialProgressDialog.setCancelable(false);
                                    mChatController.changeGroupName(mChatAccount, mGroupId, newGroupName);
                                }

                            }
                        }
                    }
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the shared controller from calling back into a destroyed screen.
        mChatController.removeCallback(callBack);
    }

    public  enum ViewType {
        CHATGE_GROUP_NAME
    }

}
