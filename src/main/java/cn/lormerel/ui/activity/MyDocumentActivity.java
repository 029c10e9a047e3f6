/*
 * Shows the files under GlobalConstants.DOCUMENT_DIR in a FilePickerFragment and lets the user
 * mark files and send them as a message, attach them to a new mail, or delete them. startActivity
 * packs a FilePickerParam into the intent extras, initView creates the fragment only when those
 * extras exist, and onClick ignores every tap until the fragment is there. Toggling selection
 * flips the fragment's param between type 3 and 0 and shows or hides the bottom action bar to
 * match.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.ui.fragment.ForwardFragment;

import java.io.File;
import java.util.ArrayList;

public class MyDocumentActivity extends BaseActivity {

    /**
     * 文件选择器参数
     */
    public static final String ARG_FILE_PICKER_PARAM = "filePickerParam";
    private FilePickerFragment pickFileFragment;
    private View mBottomActionView;

    /**
     * Builds the picker parameters this screen depends on; starting the activity without these
     * extras leaves it with no fragment.
     */
    public static void startActivity(Context ctx) {
        final FilePickerParam properties = new FilePickerParam();
        properties.selection_mode = 1;
        properties.selection_type = 3;
        properties.root = new File(GlobalConstants.DOCUMENT_DIR);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MyDocumentActivity.ARG_FILE_PICKER_PARAM, properties);

        Intent intent = new Intent(ctx, MyDocumentActivity.class);
        intent.putExtras(bundle);

        ctx.startActivity(intent);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_my_document;
    }

    @Override
    public void initView() {
        setToolBarTitle(getString(R.string.my_document));
        setToolBarRightBtnText(getString(R.string.select), true);

        mBottomActionView = findViewById(R.id.bottom_action_layout);

        // Without extras the fragment is never created, so pickFileFragment stays null and onClick
        // does nothing.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        initFragment();
    }

    private void initFragment() {
        // The directory is created before the fragment is attached, so the picker has a root to
        // list even on first launch.
        FileUtil.mkdirs(GlobalConstants.DOCUMENT_DIR);

        pickFileFragment = new FilePickerFragment();
        // The fragment reads the same FilePickerParam the intent carried.
        pickFileFragment.setArguments(getIntent().getExtras());
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.frame_layout, pickFileFragment).commit();
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        findViewById(R.id.send_by_msg_tv).setOnClickListener(this);
        findViewById(R.id.send_by_mail_tv).setOnClickListener(this);
        findViewById(R.id.delete_tv).setOnClickListener(this);
        findViewById(R.id.search_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (pickFileFragment != null) {
            switch (v.getId()) {
                case R.id.search_layout:
                    // Search is started with the launch extras, so it opens on the same root and
                    // picker settings.
                    MyDocumentSearchActivity.startActivity(this, getIntent().getExtras());
                    break;
                case R.id.textView_sure:
                    FilePickerParam param = pickFileFragment.getProperties();
                    // Type 3 is the state set at launch; the first tap switches to 0, changes the
                    // button text to cancel and shows the bottom bar, and the next tap restores
                    // all three.
                    if (param.selection_type == 3) {
                        param.selection_type = 0;
                        setToolBarRightBtnText(getString(R.string.cancel), true);
                        mBottomActionView.setVisibility(View.VISIBLE);
                    } else {
                        param.selection_type = 3;
                        setToolBarRightBtnText(getString(R.string.select), true);
                        mBottomActionView.setVisibility(View.GONE);
                    }
                    // The param is written back and the adapter refreshed so the list redraws in
                    // the new mode.
                    pickFileFragment.setProperties(param);
                    pickFileFragment.getAdapter().notifyDataSetChanged();
                    break;
                //通过消息发送
                case R.id.send_by_msg_tv:
                    // Message forwarding uses plain file names, while the mail branch below uses
                    // absolute paths; nothing happens when no file is checked.
                    ArrayList<String> itemList = pickFileFragment.getAdapter().getCheckedItemFileNameList();
                    if (itemList != null && !itemList.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("forward_local_documents", itemList);
                        bundle.putSerializable("forward_type", ForwardFragment.ForwardType.Local_Document);
                        DispalyFragmentActivity.showSimpleBack(this, DisplayFragmentEnum.FORWARD, bundle);
                    }
                    break;
                //通过邮件发送
                case R.id.send_by_mail_tv:
                    ArrayList<String> itemFileList = pickFileFragment.getAdapter().getCheckedItemAbsoluteFileNameList();
                    if (itemFileList != null && !itemFileList.isEmpty()) {
                        String[] attPaths = itemFileList.toArray(new String[itemFileList.size()]);
                        if(attPaths == null || attPaths.length == 0){
                            break;
                        }
                        // The checked absolute paths become the attachments; apart from
                        // Mail.Type.NORMAL the other arguments are -1 or null.
                        MailComposeActivity.actionStart(this, -1,
                                Mail.Type.NORMAL, null, null, null,
                                null, null, null, attPaths, -1, null);
                    }
                    break;
                case R.id.delete_tv:          //delete button
                    // Deletion and its confirmation are left to the fragment, which gets only the
                    // tip text.
                    pickFileFragment.showDeleteDialog(getString(R.string.delete_file_tip));
                    break;
            }
        }
    }
}
