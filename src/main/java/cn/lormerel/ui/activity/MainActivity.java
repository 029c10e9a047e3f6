package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import cn.lormerel.AdvertiseManager;
import cn.lormerel.CrashHandler;
import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.event.ForbidLoginEvent;
import cn.lormerel.ares.account.event.PushAddEvent;
import cn.lormerel.ares.account.event.PushDeleteEvent;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.push.PushHelper;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.event.TbsPreviewEvent;
import cn.lormerel.ares.framework.model.event.NotificationRotateWindow;
import cn.lormerel.ares.framework.model.event.NotificationUpdateAdTabVisible;
import cn.lormerel.ares.framework.rxbus.RxBus;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.mail.MainActivityAbilityForMail;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.event.ChatWithHelperEvent;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.MailSearchActivity;
import cn.lormerel.ares.mail.ui.activity.SelectFolderActivity;
import cn.lormerel.ares.mail.ui.fragment.FolderListFragment;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.ares.upgrade.UpgradeManager;
import cn.lormerel.push.PushManager;
import cn.lormerel.ui.brocast.ScreenOnReceiver;
import cn.lormerel.ui.fragment.WorkFragment;

/**
 * 主界面: bottom tabs of {@link MainTab} in the order the default account keeps
 * ({@link Account#getMainTabMenuShowOrder()}), one fragment per tab, shown and hidden in place.
 */
public class MainActivity extends BaseActivity implements MainActivityAbilityForMail, WorkFragment.WorkFragmentListener {

    public static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    public static final String EXTRA_MAIN_TAB = "main_tab";
    public static final String EXTRA_FOLDER_NAME = "folder_name";
    public static final String EXTRA_ANIMATION = "animation";

    /**
     * The screen that is alive, for pushes and upgrades that need an activity; null once it is gone.
     */
    public static MainActivity sInstance;

    private static final int REQUEST_CODE_SELECT_FOLDER = 1;
    /** The chat list's invite row: the contacts picked to get an invitation mail (BaseConversationFragment). */
    private static final int REQUEST_CODE_INVITE_BY_MAIL = 203;

    private Account mAccount;
    private String mTabOrder = "";
    private char mCurrentTab;
    private LinearLayout mTabBar;
    private ProgressBar mSendMailProgress;
    /**
     * What a tap on the title does while mails are being picked; null outside the edit mode.
     */
    private SelectAction mSelectAction;
    /** Syncs the open account's conversations when the screen comes on. */
    private ScreenOnReceiver mScreenOnReceiver;
    private Disposable mTbsPreviewDisposable;

    /** The "show work tab" and "show ads tab" settings change the order of the tabs. */
    private final ChatControllerCallBack mChatCallback = new ChatControllerCallBack() {
        @Override
        public void workSpaceChanged(Account account) {
            runOnUiThread(() -> rebuildTabs());
        }

        @Override
        public void adTabVisibleChanged(Account account) {
            runOnUiThread(() -> rebuildTabs());
        }
    };

    /**
     * @param animationType true when coming from a login, which opens the screen with a fade
     */
    public static void actionMain(Context context, boolean animationType) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_ANIMATION, animationType);
        start(context, intent, animationType);
    }

    /**
     * @param flags Intent flags, e.g. NEW_TASK|CLEAR_TASK to rebuild the screen after a language change
     */
    public static void actionMain(Context context, int flags) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(flags);
        start(context, intent, false);
    }

    public static void actionMainByPrompt(Context context, boolean animationType) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ANIMATION, animationType);
        start(context, intent, animationType);
    }

    public static Intent actionNotifyMainForIntent(Context context, String accountUuid, char mainTab) {
        return actionNotifyMainForIntent(context, accountUuid, mainTab, null);
    }

    /**
     * Intent for a notification: opens the given account (when it is one) on the given tab, and
     * for the mail tab on the named folder.
     */
    public static Intent actionNotifyMainForIntent(Context context, String accountUuid, char mainTab, String folderName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.putExtra(EXTRA_MAIN_TAB, mainTab);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        return intent;
    }

    private static void start(Context context, Intent intent, boolean animation) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (animation && context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sInstance = this;
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        ChatController.getInstance(this).addCallback(mChatCallback);
        // A document link of a web page is previewed here (MyWebView).
        mTbsPreviewDisposable = RxBus.getInstance().toObservable(TbsPreviewEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> TbsPreviewActivity.startActivity(this, event.bundle));
        if (!isFinishing()) {
            CrashHandler.getInstance().checkLogAndNotify(this);
        }
    }

    @Override
    public void initView() {
        mTabBar = (LinearLayout) findViewById(R.id.main_tab_bar);
        mSendMailProgress = (ProgressBar) findViewById(R.id.main_send_mail_progress);
    }

    @Override
    public void initData() {
        MailManager.getInstance(this).setMainActivity(this);
        UpgradeManager.getInstance().autoCheck();
        handleIntent(getIntent());
    }

    @Override
    public void setListener() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Account account = null;
        String uuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
        if (!TextUtils.isEmpty(uuid)) {
            account = AccountManager.getInstance(this).getAccount(uuid);
        }
        if (account == null) {
            account = AccountManager.getInstance(this).getDefaultAccount();
        }
        if (account == null) {
            // No account left (e.g. the last one was deleted): back to choosing a provider.
            SelectEmailActivity.actionSelectEmail(this);
            finish();
            return;
        }
        String order = account.getMainTabMenuShowOrder();
        if (account != mAccount || !order.equals(mTabOrder)) {
            if (account != mAccount) {
                openAccount(account);
            }
            mAccount = account;
            // The mail screens work on MailManager's current account: it follows the one opened here.
            MailManager mailManager = MailManager.getInstance(this);
            MailAccount mailAccount = mailManager.getAccount(account);
            if (!account.isHideAccount() && mailAccount != mailManager.getCurrentAccount()) {
                mailManager.onSwitch(mailAccount, mailManager.getDefaultFolder(mailAccount, MailFolder.Type.INBOX));
            }
            buildTabs(order);
        }
        char tab = intent.getCharExtra(EXTRA_MAIN_TAB, mTabOrder.charAt(0));
        selectTab(mTabOrder.indexOf(tab) >= 0 ? tab : mTabOrder.charAt(0));
    }

    /**
     * The ads tab follows the server's config of this account, and the screen coming on syncs its
     * conversations.
     */
    private void openAccount(Account account) {
        AdvertiseManager.getInstance(this).updateAdvertiseConversationState(account);
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        mScreenOnReceiver = new ScreenOnReceiver(account);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnReceiver, filter);
    }

    /**
     * The tabs again from the account's order, when it has changed; the current tab stays when it
     * is still there.
     */
    private void rebuildTabs() {
        String order = mAccount.getMainTabMenuShowOrder();
        if (!order.equals(mTabOrder)) {
            char current = mCurrentTab;
            buildTabs(order);
            selectTab(mTabOrder.indexOf(current) >= 0 ? current : mTabOrder.charAt(0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdTabVisibleUpdate(NotificationUpdateAdTabVisible event) {
        rebuildTabs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRotateWindow(NotificationRotateWindow event) {
        rotateWindow(event.getWindow());
    }

    /**
     * The server forbids this address to log in (also when that was heard before this screen
     * came up): the account is removed as Account settings removes it, and the user is told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onForbidLogin(ForbidLoginEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        AccountManager accountManager = AccountManager.getInstance(this);
        Account account = accountManager.getAccountByEmail(event.account.getEmail());
        if (account == null) {
            // already removed by an earlier refusal, maybe on another main screen: this one leaves it too
            if (mAccount != null && accountManager.getAccount(mAccount.getUuid()) == null) {
                handleIntent(getIntent());
            }
            return;
        }
        MailManager.getInstance(this).delMail(account.getEmail());
        PushManager.getInstance(getApplicationContext()).unbindAllPlatformPush(account.getEmail());
        boolean wasDefault = account == accountManager.getDefaultAccount();
        accountManager.deleteAccount(account);
        ToastUtil.toast(R.string.account_forbid_login);
        List<Account> accounts = accountManager.getShowAccounts();
        if (accounts.isEmpty()) {
            accountManager.initHideAccount2Default();
            SelectEmailActivity.actionSelectEmailByClean(this);
            finish();
            return;
        }
        if (wasDefault) {
            accountManager.setDefaultAccount(accounts.get(0));
        }
        if (account == mAccount) {
            handleIntent(getIntent());
        }
    }

    /** The mail list's password panel: its help opens the help-desk chat for this address. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatWithHelper(ChatWithHelperEvent event) {
        LoginHelper.loginHelper(this, mAccount.getEmail());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushAdd(PushAddEvent event) {
        PushHelper.addAppPush();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushDelete(PushDeleteEvent event) {
        PushManager.getInstance(getApplicationContext()).unbindAllPlatformPush(event.getEmail());
    }

    /**
     * One indicator per letter of the order; fragments of a previous account are dropped.
     */
    private void buildTabs(String order) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> old = fm.getFragments();
        for (Fragment fragment : old) {
            ft.remove(fragment);
        }
        ft.commitNowAllowingStateLoss();
        mTabBar.removeAllViews();
        mTabOrder = "";
        mCurrentTab = 0;
        for (int i = 0; i < order.length(); i++) {
            final MainTab tab = MainTab.charTagToTab(order.charAt(i));
            if (tab == null) {
                continue;
            }
            View indicator = getLayoutInflater().inflate(tab.getResLayout(), mTabBar, false);
            ((TextView) indicator.findViewById(R.id.tab_title)).setText(tab.getTitle());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab.getTag());
                }
            });
            mTabBar.addView(indicator, params);
            mTabOrder += tab.getTag();
        }
    }

    private void selectTab(char tag) {
        MainTab tab = MainTab.charTagToTab(tag);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getId() != R.id.main_folder_list) {
                ft.hide(fragment);
            }
        }
        Fragment fragment = fm.findFragmentByTag(String.valueOf(tag));
        boolean isNew = fragment == null;
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString(WorkFragment.EXTRA_ACCOUNT_UUID, mAccount.getUuid());
            fragment = Fragment.instantiate(this, tab.getClz().getName(), args);
            if (fragment instanceof WorkFragment) {
                ((WorkFragment) fragment).setWorkFragmentListener(this);
            }
            ft.add(R.id.main_content, fragment, String.valueOf(tag));
        } else {
            ft.show(fragment);
        }
        ft.commitNowAllowingStateLoss();
        if (fragment instanceof WorkFragment) {
            loadWorkspace((WorkFragment) fragment, isNew);
        } else if (isNew && fragment instanceof MailListFragment) {
            loadMailList((MailListFragment) fragment);
        }
        if (tag == MainTab.MailTAG) {
            showFolderList();
        } else if (mToolbar != null) {
            mToolbar.setNavigationIcon(null);
        }
        mCurrentTab = tag;
        showMailMenus(tag == MainTab.MailTAG);
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            mTabBar.getChildAt(i).setSelected(mTabOrder.charAt(i) == tag);
        }
        setToolBarTitle(tab.getTitle());
        showToolBar();
    }

    /**
     * The workspace tab shows its portal once the account has a token that is still in date; each
     * time the tab is chosen again an expired token is renewed, and the portal is loaded again
     * only with a new token. A refused password shows the password panel, another refusal the
     * login panel.
     */
    private void loadWorkspace(final WorkFragment workFragment, final boolean isNew) {
        final String token = mAccount.getWorkspaceToken();
        ChatController.getInstance(this).checkWorkspaceTokenOverdue(mAccount, false, false, new ChatControllerCallBack() {
            @Override
            public void getWorkspaceTokenSuccess(final Account account, final boolean loadUrlWithTS) {
                if (isNew || !TextUtils.equals(token, account.getWorkspaceToken())) {
                    runOnUiThread(() -> workFragment.showWorkSpaceView(account, loadUrlWithTS));
                }
            }

            @Override
            public void getWorkspaceTokenFailed(final Account account, final int errCode, String errorStr) {
                runOnUiThread(() -> {
                    if (!workFragment.isAdded()) {
                        // the tabs were built again meanwhile (an account forbidden to log in is gone)
                        return;
                    }
                    if (errCode == 1004) {
                        workFragment.showOaPwdErrorView(account);
                    } else {
                        workFragment.showOALoginView(account);
                    }
                });
            }
        });
    }

    /**
     * A new mail list has no rows, and its onResume loads the folder only when the last refresh
     * is older than the account's interval: once its view stands it is switched to the current
     * folder, which loads it.
     */
    private void loadMailList(MailListFragment mailList) {
        final MailManager mailManager = MailManager.getInstance(this);
        if (mailManager.getCurrentAccount() != null) {
            mailList.setSkipAutoRefresh(true);
            mTabBar.post(() -> mailManager.onSwitch(mailManager.getCurrentAccount(), mailManager.getCurrentFolder()));
        }
    }

    /**
     * The mail tab's toolbar buttons: search, and the other one for a new mail (onClick).
     */
    private void showMailMenus(boolean show) {
        setRightSearchMenuVisibility(show, R.mipmap.main_toolbar_search);
        setRightOtherMenuVisibility(show, R.mipmap.main_toolbar_compose);
    }

    private MailListFragment getMailListFragment() {
        return (MailListFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(MainTab.MailTAG));
    }

    @Override
    public void onClick(View v) {
        if (v == layoutMenuSearch) {
            MailSearchActivity.actionMailSearch(this);
        } else if (v == layoutMenuOther) {
            MailComposeActivity.actionStart(this, -1, Mail.Type.NORMAL, null, null, null, null, null, null, null, -1, null);
        } else if (v == mTextViewTitle && mSelectAction != null && getMailListFragment() != null) {
            if (mSelectAction == SelectAction.Select_All) {
                getMailListFragment().selectAll();
            } else {
                getMailListFragment().unSelectAll();
            }
        }
    }

    /**
     * Back leaves the mail list's edit mode before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mSelectAction != null && getMailListFragment() != null) {
            getMailListFragment().setMode(MailListFragment.Mode.NORMAL);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The mail tab's folder list, in the drawer that the toolbar's button opens.
     */
    private void showFolderList() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.main_folder_list) == null) {
            fm.beginTransaction().add(R.id.main_folder_list, new FolderListFragment()).commitNowAllowingStateLoss();
        }
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.mc_icon_folder);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DrawerLayout) findViewById(R.id.main_drawer)).openDrawer(GravityCompat.START);
                    // Opening the list asks the server for each folder's unread count.
                    ((FolderListFragment) getSupportFragmentManager().findFragmentById(R.id.main_folder_list)).open();
                }
            });
        }
    }

    public char getCurrentTab() {
        return mCurrentTab;
    }

    public Account getAccount() {
        return mAccount;
    }

    public boolean isOnWorkSpaceTab() {
        return mCurrentTab == MainTab.WorkSpaceTAG;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        EventBus.getDefault().unregister(this);
        ChatController.getInstance(this).removeCallback(mChatCallback);
        mTbsPreviewDisposable.dispose();
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        super.onDestroy();
    }

    // MainActivityAbilityForMail

    @Override
    public void showSendMailProgress() {
        mSendMailProgress.setProgress(0);
        mSendMailProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendMailProgress() {
        // MailManager reports from the thread that sends, e.g. ChatController's executor for a chat's mail
        runOnUiThread(() -> mSendMailProgress.setVisibility(View.GONE));
    }

    @Override
    public void setSendMailProgress(int progress) {
        runOnUiThread(() -> {
            mSendMailProgress.setVisibility(View.VISIBLE);
            mSendMailProgress.setProgress(progress);
        });
    }

    @Override
    public void selectFolder() {
        MailFolder folder = MailManager.getInstance(this).getCurrentFolder();
        SelectFolderActivity.actionSelectFolder(this, REQUEST_CODE_SELECT_FOLDER, folder == null ? -1 : folder.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && MailListFragment.sInstance != null) {
            MailFolder folder = null;
            if (resultCode == RESULT_OK && FolderListFragment.sInstance != null) {
                folder = FolderListFragment.sInstance.getFolderById(data.getLongExtra(SelectFolderActivity.EXTRA_KEY_SELECTED_FOLDER, -1));
            }
            MailListFragment.sInstance.handleSelectFolderResult(resultCode, folder);
        } else if (requestCode == REQUEST_CODE_INVITE_BY_MAIL && resultCode == RESULT_OK) {
            String[] emails = data.getStringArrayExtra("result_selected_contact_email");
            ChatController.getInstance(this).sendInvitationEmail(emails, new ChatAccount(this, mAccount));
        }
    }

    /**
     * While mails are being picked the tab bar gives way and the title offers select / unselect all.
     */
    @Override
    public void updateViewForMailListEdit(SelectAction selectAction) {
        hideTabBar();
        showMailMenus(false);
        mSelectAction = selectAction;
        setToolBarTitle(getString(selectAction == SelectAction.Select_All ? R.string.main_select_all : R.string.main_unselect_all));
        mTextViewTitle.setOnClickListener(this);
    }

    @Override
    public void updateViewForCancelMailListEdit() {
        mSelectAction = null;
        showTabBar();
        showMailMenus(mCurrentTab == MainTab.MailTAG);
        setToolBarTitle(MainTab.MAIL.getTitle());
    }

    // WorkFragment.WorkFragmentListener

    @Override
    public void showTabBar() {
        mTabBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTabBar() {
        mTabBar.setVisibility(View.GONE);
    }

    @Override
    public void workSpaceShowBackBtn(Account account, boolean isShow) {
        if (isOnWorkSpaceTab() && mToolbar != null) {
            if (isShow) {
                mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
            } else {
                mToolbar.setNavigationIcon(null);
            }
        }
    }

    @Override
    public void rotateWindow(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    public void setWorkSpaceTitle(Account account, String title) {
        if (isOnWorkSpaceTab()) {
            setToolBarTitle(title);
        }
    }

    @Override
    public void setWorkSpaceRightTextViewTitle(List<WorkFragment.MenuRightTitle> menuRightTitles) {
        if (menuRightTitles == null || menuRightTitles.isEmpty()) {
            setRightTextTitlesMenuVisibility(false, "");
        } else if (menuRightTitles.size() == 1) {
            setRightTextTitlesMenuVisibility(true, menuRightTitles.get(0).getTitle());
        } else {
            setRightTextTitlesMenuVisibility(true, menuRightTitles.get(0).getTitle(), menuRightTitles.get(1).getTitle());
        }
    }

    @Override
    public void fullScreenHideToolbar() {
        hideToolBar();
        hideTabBar();
    }

    @Override
    public void exitFullScreen() {
        super.exitFullScreen();
        showToolBar();
        showTabBar();
    }

    @Override
    public void oaTokenInvalid(Account account) {
        showWorkspaceMessage(R.string.main_oa_token_invalid);
    }

    @Override
    public void oaPasswordChanged(Account account) {
        showWorkspaceMessage(R.string.main_oa_password_changed);
    }

    @Override
    public void oaAlreadyUnbind(Account account) {
        showWorkspaceMessage(R.string.main_oa_already_unbind);
    }

    @Override
    public void eisForbidden(Account account) {
        showWorkspaceMessage(R.string.main_eis_forbidden);
    }

    private void showWorkspaceMessage(int resId) {
        android.widget.Toast.makeText(this, resId, android.widget.Toast.LENGTH_LONG).show();
    }
}
