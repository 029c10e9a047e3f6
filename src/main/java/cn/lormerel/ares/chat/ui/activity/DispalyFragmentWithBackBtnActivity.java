/*
 * Hosts one fragment chosen by a page value passed in the launching intent, with a back button and
 * a toolbar whose title, subtitle and right button come from that page's enum entry. The static
 * launchers put the page value and an optional argument bundle into the intent.
 * onBeforeSetContentLayout resolves the page, then initData creates the fragment reflectively,
 * hands it the arguments and installs it in the container. The toolbar's right button is routed
 * through onClick to the current page's action, either sending picked files or opening the contact
 * picker to start a chat. The picker's answer returns in onActivityResult, which checks
 * permission, network and member count before creating the conversation and opening it.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.lormerel.ares.account.util.UserPermissionUtils;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.ui.fragment.BaiduMapFragment;
import cn.lormerel.ares.chat.ui.fragment.ConversationGroupListFragment;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class DispalyFragmentWithBackBtnActivity extends BaseActivity {

    private static final String TAG = "FLAG_TAG";
    /**
     * Intent extra key holding the page's int value; onBeforeSetContentLayout reads it back with
     * default 0, which matches no page.
     */
    public static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";

    /**
     * Intent extra key for an optional Bundle that initData passes on unchanged as the fragment's
     * arguments.
     */
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";

    protected static final int HANDLER_START_SHARE = 0;

    private int pageValue;

    private Intent data;

    private DisplayFragmentWithBackBtnEnum page;

    private Fragment mCurrentragment;

    /**
     * Weak handle to the installed fragment, set only after initData commits it, so a back press
     * before then goes straight to the default handling.
     */
    private WeakReference<Fragment> mFragment;



    /**
     * Progress dialog shown while a chat is being created; each of the two creation callbacks
     * dismisses it.
     */
    private MaterialDialog mMaterialProgressDialog;

    /**
     * Built once in initView and reused each time onActivityResult starts a chat creation.
     */
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    private int rightSubmitBtnText;

    /**
     * Starts from inside a fragment, so the result is delivered back to that fragment's
     * onActivityResult rather than only to its activity.
     */
    public static void showSimpleBackForResult(Fragment fragment, int requestCode, DisplayFragmentWithBackBtnEnum page,
                                               Bundle args) {
        Intent intent = new Intent(fragment.getActivity(), DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        fragment.startActivityForResult(intent, requestCode);
    }
    public static void showSimpleBackForResult(Activity context, int requestCode, DisplayFragmentWithBackBtnEnum page,
                                               Bundle args) {
        Intent intent = new Intent(context, DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Variant without arguments: no bundle is stored, so initData finds none and skips
     * setArguments.
     */
    public static void showSimpleBackForResult(Activity context, int requestCode, DisplayFragmentWithBackBtnEnum page) {
        Intent intent = new Intent(context, DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        context.startActivityForResult(intent,requestCode);
    }

    public static void showSimpleBack(Context context, DisplayFragmentWithBackBtnEnum page) {
        Intent intent = new Intent(context, DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        context.startActivity(intent);
    }

    public static void showSimpleBack(Context context,
                                      DisplayFragmentWithBackBtnEnum page, Bundle args) {
        Intent intent = new Intent(context, DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        context.startActivity(intent);
    }

    /**
     * Builds an intent that opens this activity with the given page, without starting it.
     * @param context
     * @param page
     * @return
     */
    public static Intent getNotifyIntent(Context context, DisplayFragmentWithBackBtnEnum page) {
        // The returned intent carries only the page value and no argument bundle.
        Intent intent = new Intent(context, DispalyFragmentWithBackBtnActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE,page.getValue());
        return intent;
    }

    @Override
    protected void onBeforeSetContentLayout() {
        // The launching intent is kept so initData can later pull the argument bundle from it.
        data = getIntent();

        if(data == null) {
            throw new RuntimeException("you must provide a page info to display");
        }

        // A missing extra yields 0, which getPageByValue maps to null because no page uses that
        // value.
        pageValue = data.getIntExtra(BUNDLE_KEY_PAGE, 0);

        page = DisplayFragmentWithBackBtnEnum.getPageByValue(pageValue);

        if(page == null)
        {
            Log.d(TAG, "can not find page by value: " + pageValue);
            finish();
        }

        rightSubmitBtnText = page.getRightSubmitBtnText();

    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedstanceState) {
        return R.layout.activity_dispaly_fragment;
    }

    /**
     * A BaseFragment returning true from its own onBackPressed has consumed the press and the
     * activity stays open; otherwise, or when the fragment is gone or is not a BaseFragment, the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if(mFragment != null && mFragment.get() != null && mFragment.get() instanceof BaseFragment) {
            BaseFragment bf = (BaseFragment) mFragment.get();
            if(bf.onBackPressed()) {
                return;
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
        return;
    }

    @Override
    public void initView() {

        // The builder must exist before onActivityResult can show the creation dialog, so it is
        // prepared while the view is set up.
        mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this, getString(R.string.creating_chatting), true);

    }

    @Override
    public void initData() {

        // -1 marks a page field with no string resource, so each toolbar part is set only when its
        // id is real; for example FILE_PICKER has no subtitle, so setSubTitle is skipped.
        if (page.getTitle() != -1) {
            setToolBarTitle(getString(page.getTitle()));
        }
        try {
            // The fragment class needs a public no-argument constructor; any failure in this
            // block, including a bad cast or a transaction error, is rethrown as
            // IllegalArgumentException naming the page value.
            mCurrentragment = (Fragment) page.getClz().newInstance();

            if(page.getRightSubmitBtnText() != -1) {
                setToolBarRightBtnText(getString(page.getRightSubmitBtnText()), true);
            }

            if(page.getSecTitle() != -1) {
                setSubTitle(getString(page.getSecTitle()));
            }

            // set arguments to fragment
            Bundle args = data.getBundleExtra(DispalyFragmentWithBackBtnActivity.BUNDLE_KEY_ARGS);
            if(args != null) {
                mCurrentragment.setArguments(args);
            }

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // The tag joins the fragment class's toString and the page constant's name, for
            // example the FilePickerFragment class text followed by FILE_PICKER; the lookup
            // helpers below rebuild the same string to find it again.
            trans.replace(R.id.frameLayout_container, mCurrentragment, page.getClz().toString() + page);
            trans.commit();

            // set fragment listener
            setCurrentragmentListener();

            // Stored after the commit and listener setup, so onBackPressed sees the fragment only
            // once it is fully wired.
            mFragment = new WeakReference<>(mCurrentragment);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("generate fragment error. by value:" + pageValue);
        }
    }

    private void setCurrentragmentListener() {
        // Only a FilePickerFragment gets mFragmentListener; fragments of other pages cannot change
        // the toolbar through it.
        if(mCurrentragment instanceof FilePickerFragment) {
            FilePickerFragment filePickerFragment = (FilePickerFragment) mCurrentragment;
            filePickerFragment.setFragmentListener(mFragmentListener);
        }
        if(mCurrentragment instanceof BaiduMapFragment) {
        }
    }

    /**
     * Rebuilds the tag from the current page's class plus FILE_PICKER's name, so a match exists
     * only while the page is FILE_PICKER; onClick calls it only in that case.
     */
    private FilePickerFragment getFilePickerFragment() {
        return (FilePickerFragment)getSupportFragmentManager().findFragmentByTag(page.getClz().toString()
                + DisplayFragmentWithBackBtnEnum.FILE_PICKER);
    }

    /**
     * Same tag scheme as getFilePickerFragment, matching only while the current page is BAIDU_MAP.
     */
    private BaiduMapFragment getBaiduMapFragment() {
        return (BaiduMapFragment)getSupportFragmentManager().findFragmentByTag(page.getClz().toString()
                + DisplayFragmentWithBackBtnEnum.BAIDU_MAP);
    }

    /**
     * Same tag scheme, matching only while the current page is GROUP_CHAT_LIST.
     */
    private ConversationGroupListFragment getConversationGroupListFragment() {
        return (ConversationGroupListFragment)getSupportFragmentManager().findFragmentByTag(page.getClz().toString()
                + DisplayFragmentWithBackBtnEnum.GROUP_CHAT_LIST);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // textView_sure is the toolbar's right button; its action depends on which page is shown.
        if (viewId == R.id.textView_sure) {
                if(page == DisplayFragmentWithBackBtnEnum.FILE_PICKER) {
                    getFilePickerFragment().sendFiles();
                } else if(page == DisplayFragmentWithBackBtnEnum.GROUP_CHAT_LIST) {
                    // Request code 202 is the one onActivityResult handles; this first call passes
                    // no earlier selection, unlike the retries there, which hand back the picked
                    // addresses.
                    BaseContactManager.getInstance().actionPickContact(this, 202, null);
                } else if(page == DisplayFragmentWithBackBtnEnum.BAIDU_MAP) {

                }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contact pick started from onClick is handled, and a cancelled pick does
        // nothing.
        if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                // The picked contacts arrive as an array of email addresses.
                String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                if(resultPickedEmails.length==0)
                    return ;
                // More than one address means a group chat, which needs the default account's
                // permission_group grant; without it the method returns with no message. For
                // example, three addresses with the grant log create_g_chat and continue, while a
                // single address logs create_d_chat.
                if(resultPickedEmails.length>1){
                    boolean isActive = UserPermissionUtils.hasGrant(ChatAccountManager.getInstance(this).getDefaultAccount().getBaseAccount(),"permission_group");
                    if (!isActive){
                        return;
                    }
                    MobclickAgent.onEvent(this, "create_g_chat");
                }else{
                    MobclickAgent.onEvent(this, "create_d_chat");
                }
                // When the network check fails, the picker is reopened with the same addresses so
                // the user can retry, and a toast explains why.
                if(!NetUtil.isActive(this)) {
                    BaseContactManager.getInstance().actionPickContact(this, 202, resultPickedEmails);
                    ToastUtil.showToast(this, R.string.item_net_err_title);
                } else {
                    // Over 100 addresses is refused the same way: 101 reopens the picker with a
                    // limit toast, while exactly 100 proceeds to creation.
                    if(resultPickedEmails.length > 100) {

                        BaseContactManager.getInstance().actionPickContact(this, 202, resultPickedEmails);

                        ToastUtil.showToast(this, R.string.create_group_members_limit);

                    } else {
                        // The dialog is non-cancelable so it stays up while creation is pending;
                        // only the two callbacks below dismiss it.
                        mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                        mMaterialProgressDialog.setCancelable(false);
                        ChatAccount mAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
                        ChatHelper.createChatting(mAccount, ChatController.getInstance(this), resultPickedEmails, new CreateChattingCallback() {
                            @Override
                            public void createChattingStart() {
                                // nothing to do here
                            }

                            @Override
                            public void createChattingSuccess(final Conversation chatConversationBean) {
                                // Dialog and navigation work is posted through runOnUiThread so it
                                // runs on the main thread whichever thread delivers the callback.
                                DispalyFragmentWithBackBtnActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMaterialProgressDialog.dismiss();

                                        ChatHelper.actionChatingActivity(DispalyFragmentWithBackBtnActivity.this, chatConversationBean);
                                        // Finishing after opening the chat means backing out of
                                        // the chat does not return to this page.
                                        DispalyFragmentWithBackBtnActivity.this.finish();
                                    }
                                });
                            }

                            @Override
                            public void createChattingFailed() {
                                DispalyFragmentWithBackBtnActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the activity stays open so the user can pick
                                        // contacts again.
                                        mMaterialProgressDialog.dismiss();
                                        Toast.makeText(DispalyFragmentWithBackBtnActivity.this, getString(R.string.create_chatting_failed), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                    }

                }
            }
        }
    }

    /**
     * Given to a FilePickerFragment so it can rewrite the toolbar; a null argument leaves that
     * toolbar part as it was.
     */
    FragmentListener mFragmentListener = new FragmentListener() {
        @Override
        public void setTitle(String strName, String strSubName, String rightBtnName) {
            if(strName != null) {
                setToolBarTitle(strName);
            }
            if(strSubName != null) {
                setSubTitle(strSubName);
            }
            if(rightBtnName != null) {
                setToolBarRightBtnText(rightBtnName, true);
            }
        }

        @Override
        public void setRightBtnTitle(boolean isEnableClick, boolean isShow,String title) {
            // The title, and with it isShow, is applied only when a title is given, but the enable
            // state is applied on every call.
            if(title != null)
            setToolBarRightBtnText(title, isShow);
            setToolBarRightBtnEnable(isEnableClick);
        }
    };

}
