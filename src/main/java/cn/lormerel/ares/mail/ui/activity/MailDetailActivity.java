/*
 * Shows one mail in a MailDetailFragment. The mail comes either from a notification, whose intent
 * extras are rebuilt into a MailBean, or from the mail manager's current mail. A static
 * MailViewIndicator answers previous and next lookups, which enable the toolbar buttons and swap
 * the fragment's mail. The caller sets it before launch, or for notification launches it is built
 * here from the inbox, and onDestroy clears it. The activity listens on the EventBus for send
 * results tied to the shown mail and shows an outbox hint for five seconds. Leaving a notification
 * launch reopens the main screen on the mail's folder before finishing.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.mail.event.MailSendResult;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.fragment.FolderListFragment;
import cn.lormerel.ares.mail.ui.fragment.MailDetailFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MailDetailActivity extends BaseSwipeBackActivity {
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    /**
     * Set only when the intent carries TAG_NOTIFY_MAIL_FLAG equal to 1; it makes onBackPressed
     * open the main screen instead of only finishing.
     */
    private boolean mFromNotification = false;
    private MailManager mMailManager;
    private MailAccount mMailAccount;
    private Account mAccount;
    /**
     * Becomes true once the window is attached and is read through ifShowed.
     */
    private boolean mShowed = false;
    /**
     * The mail now on screen. Previous and next navigation and updateMailViewIndicator replace it,
     * and it is the key for neighbour lookups and for matching send results.
     */
    private Mail mCurMail;
    private MailDetailFragment mMailDetailFragment;
    private FrameLayout mContainerFrameLayout;
    private ImageView mBackBtnImageView;
    private Button mPreMailButton;
    private Button mNextMailButton;
    private RelativeLayout mBackBtnRelativeLayout;

    /**
     * Request code passed to SelectFolderActivity and checked again in onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_FOLDER = 7455;
    /**
     * 发送邮件回调
     */
    public static final int SEND_MAIL_REQUEST_CODE = 12787;

    /**
     * Private and only ever set to true, by onMailSendResult.
     */
    private boolean mSendMailFail = false;
    private RelativeLayout mSendMailErrorRelativeLayout;
    private ImageView mCancelSendErrorImageView;
    private Timer mHideHintTimer;

    /**
     * 通知带过来的数据,进入邮件详情
     */
    public static final String TAG_NOTIFY_MAIL_FLAG = "notify_into_mail";
    /**
     * The extras below are read in onCreate only when TAG_NOTIFY_MAIL_FLAG is 1; numeric ones fall
     * back to 0 when absent.
     */
    public static final String NOTIFY_ACCOUNT_MAIL = "notify_account_mail";
    public static final String NOTIFY_MAIL_ID = "notify_mail_id";
    public static final String NOTIFY_MAIL_UID = "notify_mail_uid";
    public static final String NOTIFY_MAIL_MID = "notify_mail_mid";
    public static final String NOTIFY_MAIL_DATE = "notify_mail_date";
    public static final String NOTIFY_MAIL_TO = "notify_mail_to";
    public static final String NOTIFY_MAIL_FROM = "notify_mail_from";
    public static final String NOTIFY_MAIL_SUBJECT = "notify_mail_subject";
    public static final String NOTIFY_MAIL_PLAIN = "notify_mail_plain";

    /**
     * Wraps the base context through MultiLanguageUtil so resources resolve in the app's chosen
     * language.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    /**
     * Starts with no extras, so onCreate takes the current-mail path and finishes at once if
     * MailManager has no current mail.
     */
    public static void actionMailDetail(Context context) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "into_mail_detial_act");
        // The default account is the starting point; a notification for another account replaces
        // it below.
        mAccount = AccountManager.getInstance(this).getDefaultAccount();
        Intent intent = getIntent();
        if (intent != null && intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1) {
            mFromNotification = true;
            String notifyAccountMail = intent.getStringExtra(NOTIFY_ACCOUNT_MAIL);
            // When the notification belongs to a different account, that account becomes the
            // default and a toast names it, so everything after this binds to it.
            if (!mAccount.getEmail().equals(notifyAccountMail)) {
                mAccount = AccountManager.getInstance(this).getAccountByEmail(notifyAccountMail);
                AccountManager.getInstance(this).setDefaultAccount(mAccount);
                showCoustomToast(mAccount.getNickName(), mAccount.getEmail());
            }
        }
        setContentView(R.layout.activity_mail_detail);
        setSwipeBack();
        mMailManager = MailManager.getInstance(this);
        mMailAccount = mMailManager.getAccount(mAccount);
        // The current account must be set before any current-mail lookup or folder call further
        // down.
        mMailManager.setCurrentAccount(mMailAccount);

        // Accounts without mail ability finish here, and none of the view, fragment or EventBus
        // setup below runs.
        if (!((MailAccountBean) mMailAccount).getBaseAccount().getMailAbility()) {
            ToastUtil.toast(R.string.no_mail_ability_hint);
            finish();
        } else {
            if (intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1) {
                long mailId = intent.getLongExtra(NOTIFY_MAIL_ID, 0);
                long mailUid = intent.getLongExtra(NOTIFY_MAIL_UID, 0);
                String mailMid = intent.getStringExtra(NOTIFY_MAIL_MID);
                long date = intent.getLongExtra(NOTIFY_MAIL_DATE, 0);
                String from = intent.getStringExtra(NOTIFY_MAIL_FROM);
                String to = intent.getStringExtra(NOTIFY_MAIL_TO);
                String subject = intent.getStringExtra(NOTIFY_MAIL_SUBJECT);
                String plain = intent.getStringExtra(NOTIFY_MAIL_PLAIN);
                // Builds the mail only from the extras. Sender and recipient each become one
                // address whose name and address are the same string, cc and bcc are empty, and a
                // missing date of 0 becomes the epoch. It is then made the manager's current mail,
                // where the fragment and upgradeContactWeightOnOpenEmail read it.
                mCurMail = new MailBean();
                mCurMail.setId(mailId);
                mCurMail.setUid(mailUid);
                mCurMail.setMaId(mailMid);
                mCurMail.setDate(new Date(date));
                List<MailAddress> froms = new ArrayList<>();
                froms.add(new MailAddressBean(from, from));
                mCurMail.setFrom(froms);
                List<MailAddress> tos = new ArrayList<>();
                tos.add(new MailAddressBean(to, to));
                mCurMail.setTo(tos);
                mCurMail.setCc(new ArrayList<MailAddress>());
                mCurMail.setBcc(new ArrayList<MailAddress>());
                mCurMail.setSubject(subject);
                mCurMail.setPlain(plain);
                mMailManager.setCurrentMail(mCurMail);
            } else {
                // Non-notification launches depend on the caller having set the current mail
                // beforehand; without it there is nothing to show.
                mCurMail = mMailManager.getCurrentMail();
                if (mCurMail == null) {
                    finish();
                    return;
                }
            }


            // 加载邮件，便于sMailViewIndicator实现
            if (sMailViewIndicator == null && intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1) {
                // Runs only for notification launches with no indicator set. It loads up to the
                // refresh-window number of inbox mails once, and both lookups search that snapshot
                // by id. Example: ids [9, 7, 4] with current 7 give previous 9 and next 4; current
                // 9 has no previous; an id not in the list has neither.
                final List<Mail> tMails = mMailManager.loadMails(mMailAccount, mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX), mMailAccount.getRefreshWindowSize());
                setMailViewIndicator(new MailViewIndicator() {

                    @Override
                    public Mail getPreMail(Mail curMail) {
                        if (tMails == null || tMails.size() == 0) return null;
                        for (int i = 0; i < tMails.size(); i++) {
                            Mail mailListItem = tMails.get(i);
                            if (mailListItem.getId() == curMail.getId()) {
                                return i == 0 ? null : tMails.get(i - 1);
                            }
                        }
                        return null;
                    }

                    @Override
                    public Mail getNextMail(Mail curMail) {
                        if (tMails == null || tMails.size() == 0) return null;
                        for (int i = 0; i < tMails.size(); i++) {
                            Mail mailListItem = tMails.get(i);
                            if (mailListItem.getId() == curMail.getId()) {
                                return i < tMails.size() - 1 ? tMails.get(i + 1) : null;
                            }
                        }
                        return null;
                    }
                });
            }
            // Tapping the send-error hint hides it, clears the account's hint flag, tries to open
            // the outbox on the main screen, and always finishes this activity.
            mSendMailErrorRelativeLayout = (RelativeLayout) findViewById(R.id.send_mail_error_hint_rl);
            mSendMailErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSendMailErrorRelativeLayout.setVisibility(View.GONE);

                    // 置顶提示消失
                    mAccount.setShowSendMailErrorHint(false);

                    // 进发件箱
                    FolderListFragment folderListFragment = FolderListFragment.sInstance;
                    // The outbox is found through the live FolderListFragment instance; if none
                    // exists or it has no outbox, the activity finishes without switching folders.
                    if (folderListFragment != null) {
                        MailFolder outbox = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
                        if (outbox != null) {
                            mMailManager.onSwitch(mMailAccount, outbox);
                            // CLEAR_TOP brings an existing main screen to the front instead of
                            // stacking a new one.
                            BaseActionManager.getInstance().actionMain(MailDetailActivity.this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                    }

                    finish();
                }
            });

            mCancelSendErrorImageView = (ImageView) findViewById(R.id.send_mail_error_cancel);
            // The cancel icon is hidden, so the hint closes only by tapping it or by the
            // five-second timer.
            mCancelSendErrorImageView.setVisibility(View.GONE);

            mTitleTextView = (TextView) findViewById(R.id.textView_toolbar_title);
            mSubTitleTextView = (TextView) findViewById(R.id.textView_toolbar_sub_title);

            mContainerFrameLayout = (FrameLayout) findViewById(R.id.container_fl);

            mMailDetailFragment = new MailDetailFragment();
            // The fragment reads the mail from the manager's current mail, which must already be
            // set above.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, mMailDetailFragment).commit();

            mBackBtnImageView = (ImageView) findViewById(R.id.back_btn);
            mBackBtnImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            mBackBtnRelativeLayout = (RelativeLayout) findViewById(R.id.back_btn_rl);
            // The back arrow goes through onBackPressed, so a notification launch returns to the
            // main screen; a tap on the surrounding layout only finishes.
            mBackBtnRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mPreMailButton = (Button) findViewById(R.id.pre_mail_btn);
            mNextMailButton = (Button) findViewById(R.id.next_mail_btn);

            // Initial enabled states come from the indicator; both stay disabled when no indicator
            // is set.
            mPreMailButton.setEnabled(canViewPreMail());
            mNextMailButton.setEnabled(canViewNextMail());

            mPreMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(MailDetailActivity.this, "maildetail_pre_next_mail");
                    if (sMailViewIndicator != null) {
                        // Queries the indicator again on each click instead of relying on the
                        // enabled state. On success the current mail and the fragment change, but
                        // the button states change only when updateMailViewIndicator is called.
                        Mail preMail = sMailViewIndicator.getPreMail(mCurMail);
                        if (preMail != null) {
                            mCurMail = preMail;
                            mMailDetailFragment.loadNewMail(preMail);
                        } else {
                            ToastUtil.toast(getString(R.string.mc_mail_indicator_no_pre_mail));
                        }
                    }
                }
            });
            mNextMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(MailDetailActivity.this, "maildetail_pre_next_mail");
                    if (sMailViewIndicator != null) {
                        Mail nextMail = sMailViewIndicator.getNextMail(mCurMail);
                        if (nextMail != null) {
                            mCurMail = nextMail;
                            mMailDetailFragment.loadNewMail(nextMail);
                        } else {
                            ToastUtil.toast(getString(R.string.mc_mail_indicator_no_next_mail));
                        }
                    }
                }
            });

            // Raises the sender's contact weight by 1 for this account each time a mail opens.
            upgradeContactWeightOnOpenEmail();
            // Registers only after the hint view exists, because onMailSendResult changes its
            // visibility.
            EventBus.getDefault().register(this);
            setSwipeBackListener();
        }
    }

    private void setSwipeBackListener() {
        // Only onfinish acts: a swipe dismissal goes through onBackPressed, so it behaves like the
        // back key for notification launches.
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
            }

            @Override
            public void onScrollOverThreshold() {
            }

            @Override
            public void onfinish() {
                onBackPressed();
            }
        });
    }

    /**
     * Sets the shown mail and recomputes both buttons. It needs onCreate to have reached the
     * button setup, because the buttons are null before that.
     */
    public void updateMailViewIndicator(Mail curMail) {
        mCurMail = curMail;
        mPreMailButton.setEnabled(canViewPreMail());
        mNextMailButton.setEnabled(canViewNextMail());
    }

    /**
     * True only when an indicator exists and returns a non-null previous mail for the current
     * mail.
     */
    private boolean canViewPreMail() {
        if (sMailViewIndicator != null) {
            Mail preMail = sMailViewIndicator.getPreMail(mCurMail);
            if (preMail != null) return true;
        }
        return false;
    }

    /**
     * Same rule as canViewPreMail, using the next-mail lookup.
     */
    private boolean canViewNextMail() {
        if (sMailViewIndicator != null) {
            Mail preMail = sMailViewIndicator.getNextMail(mCurMail);
            if (preMail != null) return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The indicator is static and shared, so this clears whatever indicator is set at this
        // moment.
        clearMailViewIndicator();
        EventBus.getDefault().unregister(this);
        if (mHideHintTimer != null) {
            mHideHintTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        if (mFromNotification) {
            MailFolder mailFolder = null;
            try {
                // A failed folder lookup is ignored, and the inbox is used as the fallback.
                mailFolder = mMailManager.getFolder(mMailAccount, mCurMail);
            } catch (Exception e) {
            }
            if (mailFolder == null) {
                mailFolder = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX);
            }
            // Opens the main screen for this account on the chosen folder's path before this
            // activity finishes.
            Intent intent = BaseActionManager.getInstance().actionNotifyMainForIntent(this, mAccount.getUuid(), 'a', mailFolder.getPath());
            startActivity(intent);
        }
        finish();
    }

    private void upgradeContactWeightOnOpenEmail() {
        try {
            // Uses the first sender's address. Any exception from a missing mail or an empty
            // sender list is ignored, so opening the mail is unaffected.
            String fromEmail = mMailManager.getCurrentMail().getFrom().get(0).getAddress();
            BaseContactManager baseContactManager = BaseContactManager.getInstance();
            baseContactManager.upgradeContactWeight(fromEmail, 1, mAccount.getEmail());
        } catch (Exception e) {
        }
    }

    /**
     * 自定义Toast
     *
     * @param nickName
     * @param email
     */
    private void showCoustomToast(String nickName, String email) {
        // Inflates the toast layout that shows the nickname and email of the account switched to.
        View layout = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        // 设置 nickname
        TextView textNickname = (TextView) layout.findViewById(R.id.tv_nickname);
        TextView tvEmail = (TextView) layout.findViewById(R.id.tv_email);
        textNickname.setText(nickName);
        tvEmail.setText(email);

        Toast toast = new Toast(getApplicationContext());
        // Anchors the toast to the top of the screen, 300 pixels down.
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Shows the hint and schedules its hiding while mSendMailFail is set; otherwise hides it.
     */
    public void updateSendMailErrorHint() {
        if (mSendMailFail) {
            mSendMailErrorRelativeLayout.setVisibility(View.VISIBLE);
            scheduleHideTopHint();
        } else {
            mSendMailErrorRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void scheduleHideTopHint() {
        // Each call cancels the previous Timer and creates a new one. The hide goes through runOnUiThread because TimerTask
        // runs on the timer's background thread, where views must not be touched.
        if (mHideHintTimer != null) {
            mHideHintTimer.cancel();
        }
        mHideHintTimer = new Timer();
        mHideHintTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSendMailErrorRelativeLayout.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The fragment's translate popup waits until the window is attached, because a popup needs
        // an attached window.
        mShowed = true;
        mMailDetailFragment.showTranslateFunctionPopwin();
    }

    public boolean ifShowed() {
        return mShowed;
    }

    /**
     * The chosen folder comes back in onActivityResult under REQUEST_CODE_SELECT_FOLDER.
     */
    public void actionSelectFolder(long originFolderId){
        SelectFolderActivity.actionSelectFolder(this,REQUEST_CODE_SELECT_FOLDER,originFolderId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMailSendResult(MailSendResult mailSendResult) {
        // Reacts only to failures whose quoted mail id equals the shown mail's id; MAIN thread
        // mode lets it change views directly.
        if (mailSendResult.mQuotedMailId == mCurMail.getId() && mailSendResult.mResult == MailSendResult.Result.Fail) {
            mSendMailFail = true;
            updateSendMailErrorHint();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the selected folder id to the fragment only on RESULT_OK; an absent extra
        // becomes 0.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && mMailDetailFragment != null && resultCode == Activity.RESULT_OK) {
            long folderId = data.getLongExtra("selected_folder", 0);
            mMailDetailFragment.handleSelectFolderResult(resultCode, folderId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets both toolbar texts; the views exist only after onCreate's setup has run.
     */
    public void updateToolbar(String title, String subTitle) {
        mTitleTextView.setText(title);
        mSubTitleTextView.setText(subTitle);
    }

    /**
     * Supplies the mails before and after a given mail; returning null means there is no neighbour
     * in that direction.
     */
    public interface MailViewIndicator {

        Mail getPreMail(Mail curMail);

        Mail getNextMail(Mail curMail);
    }

    /**
     * Static, so the caller can set it before starting the activity; the set and clear methods are
     * synchronized on the class.
     */
    private static MailViewIndicator sMailViewIndicator;

    public static synchronized void clearMailViewIndicator() {
        sMailViewIndicator = null;
    }

    public static synchronized void setMailViewIndicator(MailViewIndicator mailViewIndicator) {
        sMailViewIndicator = mailViewIndicator;
    }
}
