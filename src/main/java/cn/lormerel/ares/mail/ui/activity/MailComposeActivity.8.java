/*
 * Composes and sends a mail. Two kinds of input field turn typed text into selected entries:
 * recipient fields take email addresses and the notify field takes SMS phone numbers. Each send
 * path builds a mail through create, saves it to the outbox, deletes the draft being edited and
 * passes the mail to MailManager.sendMail. On an ordinary send, a progress callback shows a timed
 * ramp up to 50 and then the real progress. When the send ends, the callback either raises contact
 * weights and sends notify SMS, or records the failure and posts a MailSendResult. The invite path
 * creates one mail for each selected To contact and also sends invitations.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.mail.event.MailSendResult;
import cn.lormerel.ares.framework.util.NetworkUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.util.MailHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Holds the compose state that both send paths read: the account and its manager, the quoted mail
 * for replies, and the id of the draft being edited.
 */
public class MailComposeActivity extends BaseSwipeBackActivity {
    private static final String TAG = MailComposeActivity.class.getSimpleName();

    private RecipientPrensenter recipientPrensenter;


    private DialogApi mDialogApi;

    private Mail mQuotedMail;
    /**
     * Copied into the failure MailSendResult so that listeners can relate the failed send to the
     * mail being answered.
     */
    private long mQuotedMailId;

    private Mail.Type mType;

    private MailAccount mMailAccount;
    private MailManager mMailManager;
    /**
     * Id of the draft being edited. The value -1 is checked before deleting from the draft folder,
     * so -1 means no draft is removed.
     */
    private long mMailId;

    /**
     * Read only when weighting To addresses in updateContactsOnSendMail. The shown code keeps it
     * at Normal.
     */
    private SendType mSendType = SendType.Normal;

    /**
     * A recipient typed into a field is taken as complete once the text ends with one of these
     * separators.
     */
    private static final String[] END_INPUT_SUFFIX = {",", ";", " ", "\n"};

    private MailComposeRecipientViewController recipientViewController;

    private enum SendType {
        Normal, Reply
    }

    /**
     * Sends one mail for each selected To contact instead of one mail for all of them. After each
     * mail is sent, it invites the addresses gathered so far and closes the activity.
     */
    private void createMailAndSendForInvite() {
        final MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        buildNotifyNums();
        // One list is shared by every callback in the loop, so each callback invites whatever
        // addresses the list holds when that callback runs.
        final ArrayList<String> inviteMails = new ArrayList<>();
        List<BaseContact> contacts = recipientViewController.getSelectedToRecipient();
        for (BaseContact contact : contacts) {
            inviteMails.add(contact.getEmail());
            // Passes the contact's own address to create, where the normal send path passes null.
            create(contact.getEmail(), new CreateMailCallback() {
                @Override
                public void OnCreateMailFinish(final Mail mail) {
                    try {
                        // Each mail gets a fresh random UUID as its lormerel id.
                        mail.setLormerelId(UUID.randomUUID().toString());
                        // References are set only for replies that have a quoted mail, so new
                        // mails and forwards are not threaded to it.
                        if (mQuotedMail != null && (mType == Mail.Type.REPLY || mType == Mail.Type.REPLY_ALL)) {
                            mail.setReferences(mQuotedMail.getMessageId());
                        }
                        save(outbox, mail);
                    } catch (LormeRelException e) {
                        Log.e(TAG, getString(R.string.mc_mail_compose_create_failed), e);
                        return;
                    }

                    MailFolder folder = mMailManager.getCurrentFolder();
                    // Deletes the draft only when the current folder is the draft folder and a
                    // draft id is set, so sending an edited draft does not leave a copy behind.
                    if (folder != null && folder.getType() == MailFolder.Type.DRAFT && mMailId != -1) {
                        Mail m = new MailBean();
                        m.setId(mMailId);
                        mMailManager.onDelete(mMailAccount, folder, Collections.singletonList(m));
                    }

                    // Resets the shown progress for the new mail id to 0 before sending starts.
                    mMailManager.setSendMailProgress(mail.getId(), 0);

                    // No progress callback is passed, so this path does no contact weighting, SMS
                    // notify, failure event or toast.
                    mMailManager.sendMail(mType, mMailAccount, mail, mQuotedMail, null);
                    mMailManager.invite(mMailAccount, inviteMails.toArray(new String[0]));
                    finish();
                }
            });
        }
    }

    /**
     * Sends the composed mail as a single message. A dialog covers creation and saving, the
     * activity closes, and then the progress callback reports how sending goes.
     */
    private void createMailAndSend() {
        // The dialog stays up until creation either fails or finishes. It is dismissed before the
        // activity finishes.
        final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_sending, true);
        progressDialog.show();

        final MailFolder outbox = mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.OUTBOX);
        String notifyNums = buildNotifyNums();
        // Decided before the mail is created and read later by onSuccess to choose the toast.
        // sendNotifySms rebuilds the numbers again when the send succeeds.
        final boolean needSmsNotify = !StringUtils.isBlank(notifyNums);
        create(null, new CreateMailCallback() {
            @Override
            public void OnCreateMailFinish(final Mail mail) {
                try {
                    mail.setLormerelId(UUID.randomUUID().toString());
                    if (mQuotedMail != null && (mType == Mail.Type.REPLY || mType == Mail.Type.REPLY_ALL)) {
                        mail.setReferences(mQuotedMail.getMessageId());
                    }
                    save(outbox, mail);
                } catch (Exception e) {
                    Log.e(TAG, getString(R.string.mc_mail_compose_create_failed), e);
                    progressDialog.dismiss();
                    ToastUtil.toast(R.string.mc_mail_compose_create_failed);
                    return;
                }

                MailFolder folder = mMailManager.getCurrentFolder();
                if (folder != null && folder.getType() == MailFolder.Type.DRAFT && mMailId != -1) {
                    Mail m = new MailBean();
                    m.setId(mMailId);
                    mMailManager.onDelete(mMailAccount, folder, Collections.singletonList(m));
                }

                mMailManager.setSendMailProgress(mail.getId(), 0);

                progressDialog.dismiss();
                // The activity finishes before sendMail is called. The callback below keeps
                // running afterwards and still reads this activity's fields.
                finish();

                final Mail finalMail = mail;
                mMailManager.sendMail(mType, mMailAccount, mail, mQuotedMail, new MailProgressCallback<Void>() {
                    // Percent reached by the timed ramp. Real progress from 0 to 100 is mapped
                    // into the remaining range from START to 100.
                    private static final int START = 50;
                    private static final long START_DURATION = 2000;
                    private int mProgress = 0;
                    // Set when the callback is created. Once more than START_DURATION has passed,
                    // the callbacks write progress themselves; before that, they leave the writing
                    // to the ramp thread.
                    private long mStartTime = System.currentTimeMillis();

                    {
                        // Fake the first half of the progress bar over START_DURATION, then follow the real progress
                        new Thread() {
                            @Override
                            public void run() {
                                int progress = 0;
                                // START / 50 is 1, so the loop runs 49 steps with i from 1 to 49.
                                // Each step sleeps 2000 / 49 = 40 ms (long division), about 1.96 s
                                // in all, and the bar ends at 49.
                                for (int i = 1; i < START; i += START / 50) {
                                    progress++;
                                    mMailManager.setSendMailProgress(finalMail.getId(), progress);
                                    try {Thread.sleep(START_DURATION / (START - 1));} catch (InterruptedException e) {e.printStackTrace();}
                                }
                                // After the ramp, writes the latest real progress scaled into the
                                // upper half, or 100 if the send has already ended. For example,
                                // mProgress 40 gives 50 + 40 * 50 / 100 = 70.
                                if (mProgress == 100) {
                                    mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                                } else {
                                    mMailManager.setSendMailProgress(finalMail.getId(), START + (mProgress * (100 - START) / 100));
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onProgress(int progress) {
                        mProgress = progress;
                        // Inside the ramp window, the value is only stored so that it does not
                        // jump ahead of the ramp. The ramp thread writes it when the ramp ends.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mMailManager.setSendMailProgress(finalMail.getId(), START + (mProgress * (100 - START) / 100));
                        }
                    }

                    @Override
                    public void onSuccess(Void data) {
                        // Only a successful send raises the weights of the mail's addresses.
                        updateContactsOnSendMail(finalMail, mMailAccount.getEmail());
                        sendNotifySms();
                        // After the ramp window, 100 is written right away. Inside the window,
                        // only mProgress is set, and the ramp thread writes 100 when it finishes.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mProgress = 100;
                            mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                        } else {
                            mProgress = 100;
                        }
                        if (needSmsNotify) {
                            ToastUtil.toast(R.string.mc_mail_compose_send_success_with_sms_notify);
                            // The analytics event is recorded only when SMS notify numbers were
                            // selected.
                            MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_sms_notify");
                        } else {
                            ToastUtil.toast(R.string.mc_mail_compose_send_success);
                        }
                    }

                    @Override
                    public void onFailure(String category, String message) {
                        // Logs the network type and the external IP and pings the account's
                        // server, to help explain the failure.
                        String networkType = NetworkUtils.getNetworkType().name();
                        com.tencent.mars.xlog.Log.i(TAG, "send mail current network type >>> " + networkType);
                        NetworkUtils.logOutNetIP("send mail this android devices extra net ip >>> ");
                        // The domain pinged comes from the account's IMAP server. The step is
                        // skipped when there is no account.
                        if (mMailAccount != null) {
                            String imapServer = mMailAccount.getImapServer();
                            String domain = NetworkUtils.getDomain(imapServer);
                            NetworkUtils.pingHost(domain);
                        }
                        // Stores the failure message on the mail and saves it to the outbox again,
                        // so the failure is kept with the stored mail. Errors from that save are
                        // only printed.
                        finalMail.setException(message);
                        try {
                            save(outbox, finalMail);
                        } catch (Exception e) {e.printStackTrace();}
                        notifyMailSendFailAware(finalMail);
                        // Follows the same rule as onSuccess, so the bar also reaches 100 when the
                        // send fails.
                        if (System.currentTimeMillis() - mStartTime > START_DURATION) {
                            mProgress = 100;
                            mMailManager.setSendMailProgress(finalMail.getId(), mProgress);
                        } else {
                            mProgress = 100;
                        }
                        ToastUtil.toast(R.string.mc_mail_compose_send_failed);
                    }
                });
            }
        });
    }


    /**
     * Reads the currently selected notify numbers again and sends SMS only when at least one
     * number is selected.
     */
    private void sendNotifySms() {
        String notifyNums = buildNotifyNums();
        if (!StringUtils.isBlank(notifyNums)) {
            mMailManager.sendNotifySms(mMailAccount.getEmail(), notifyNums);
        }
    }



    /**
     * Joins the selected notify numbers with ", ". For example, ["A", "B"] gives "A, B". A null or
     * empty selection gives "", which callers treat as blank, meaning no SMS.
     */
    private String buildNotifyNums() {
        List<String> notifyNums = recipientViewController.getSelectedNotifyRecipient();
        String num = "";
        if (notifyNums != null && notifyNums.size() > 0) {
            StringBuilder numsBuilder = new StringBuilder();
            for (String data : notifyNums) {
                if (numsBuilder.length() == 0) {
                    numsBuilder.append(data);
                } else {
                    numsBuilder.append(", " + data);
                }
            }
            num = numsBuilder.toString();
        }
        return num;
    }

    /**
     * Builds two parallel lists, addresses and weight increments with the same index, and applies
     * them in one batch call. To gets 5 on a normal send and 3 on a reply, Cc gets 5 and Bcc gets
     * 10.
     */
    private void updateContactsOnSendMail(Mail mail, String accountEmail) {
        BaseContactManager contactManager = BaseContactManager.getInstance();
        List<String> mails = new ArrayList<>();
        List<Integer> upgradeWeights = new ArrayList<>();
        List<MailAddress> tos = mail.getTo();

        if (tos != null && tos.size() > 0) {
            for (MailAddress it : tos) {
                mails.add(it.getAddress());
                // SendType has only Normal and Reply, so every To address adds exactly one weight
                // and the two lists stay aligned.
                if (mSendType == SendType.Normal) {
                    upgradeWeights.add(5);
                } else if (mSendType == SendType.Reply) {
                    upgradeWeights.add(3);
                }
            }
        }

        List<MailAddress> ccs = mail.getCc();
        if (ccs != null && ccs.size() > 0) {
            for (MailAddress it : ccs) {
                mails.add(it.getAddress());
                upgradeWeights.add(5);
            }
        }

        List<MailAddress> bccs = mail.getBcc();
        if (bccs != null && bccs.size() > 0) {
            for (MailAddress it : bccs) {
                mails.add(it.getAddress());
                upgradeWeights.add(10);
            }
        }

        contactManager.batchUpgradeContactsWeight(mails, upgradeWeights, accountEmail);
    }

    private void notifyMailSendFailAware(Mail mail) {

        // The error hint is set only when an account with this email exists. The failure event is
        // posted in either case.
        Account account = AccountManager.getInstance(LormeRelApplication.getInstance()).getAccountByEmail(mMailAccount.getEmail());
        if (account != null) {
            account.setShowSendMailErrorHint(true);
        }

        MailSendResult mailSendResult = new MailSendResult();
        // The event carries the To addresses, the quoted mail id and a Fail result, and is posted
        // on the default EventBus.
        mailSendResult.mTo = MailHelper.addressToEmails(mail.getTo());
        mailSendResult.mQuotedMailId = mQuotedMailId;
        mailSendResult.mResult = MailSendResult.Result.Fail;
        EventBus.getDefault().post(mailSendResult);
    }

    /**
     * Adds a number to the notify recipients when Space or Enter is pressed, when the keyboard
     * sends its action, or when a separator is typed. Delete in an empty field removes the last
     * selected number.
     */
    private void initNotifyRecipientEditText(final EditText notifyRecipientTextView, final ViewGroup selectedItemWrapperLayout) {

        notifyRecipientTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionCode, KeyEvent e) {
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (actionCode) {
                            case KeyEvent.KEYCODE_DEL:
                                // Fires only on an empty field with at least two children and
                                // removes index childCount - 2. With three children, position 1 is
                                // removed.
                                if (notifyRecipientTextView.length() == 0 && selectedItemWrapperLayout.getChildCount() >= 2) {
                                    int position = selectedItemWrapperLayout.getChildCount() - 2;
                                    recipientViewController.removeNotifyRecipientAt(position);
                                    return true;
                                }
                                break;

                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                String input = notifyRecipientTextView.getEditableText().toString();
                                // A number that passes the check is added, the field is cleared
                                // and the hint is refreshed. If the check fails, a toast is shown
                                // and the key is not consumed, because the method returns false.
                                if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                                    recipientPrensenter.addNotifyRecipient(input);
                                    notifyRecipientTextView.setText("");
                                    updateNotifyRecipientInputHint();
                                    return true;
                                } else {
                                    ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                }
                return false;
            }
        });

        notifyRecipientTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent eventTag) {

                // Returns true for these actions even when the number is rejected. The action is
                // consumed and the text stays in the field to be corrected.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case KeyEvent.KEYCODE_ENTER:
                        String input = notifyRecipientTextView.getEditableText().toString();
                        if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                            recipientPrensenter.addNotifyRecipient(input);
                            notifyRecipientTextView.setText("");
                            updateNotifyRecipientInputHint();
                        } else {
                            ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                        }
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        notifyRecipientTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                // A trailing separator completes the entry, and the last character is cut off
                // before the check, so "A;" is checked as "A". Text made only of blanks, such as "
                // ", is ignored by the trim check. Setting the text to "" brings this method back
                // with empty text, which that check also stops.
                if (input != null && input.trim().length() > 0 && withEndSuffix(input)) {
                    input = input.substring(0, input.length() - 1);
                    if (cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(input)) {
                        recipientPrensenter.addNotifyRecipient(input);
                        notifyRecipientTextView.setText("");
                        updateNotifyRecipientInputHint();
                    } else {
                        ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
                    }
                }
            }
        });

    }

    /**
     * Works the same way as the notify field but checks email addresses. Completed and deleted
     * entries go to the editTextAction the caller supplied, not to the presenter, so each
     * recipient field can route them to its own list.
     */
    private void initRecipientEditText(final EditText recipientTextView, final ViewGroup selectedItemWrapperLayout, final RecipientEditTextAction editTextAction) {

        recipientTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionCode, KeyEvent e) {
                switch (e.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (actionCode) {
                            case KeyEvent.KEYCODE_DEL:
                                // Same rule as the notify field: with the field empty, the
                                // selected entry at index childCount - 2 is removed.
                                if (recipientTextView.length() == 0 && selectedItemWrapperLayout.getChildCount() >= 2) {
                                    int position = selectedItemWrapperLayout.getChildCount() - 2;
                                    editTextAction.onDelete(position);
                                    return true;
                                }
                                break;

                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                String input = recipientTextView.getEditableText().toString();

                                // A valid address is passed on and the field is cleared. If it is
                                // not valid, only a toast is shown and the key event is not
                                // consumed.
                                if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                                    editTextAction.onInputComplete(input);
                                    recipientTextView.setText("");
                                    return true;
                                } else {
                                    ToastUtil.toast(R.string.mc_error_invalid_email);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                }
                return false;
            }
        });

        recipientTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent eventTag) {

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO:
                    case KeyEvent.KEYCODE_ENTER:
                        String input = recipientTextView.getEditableText().toString();

                        // Returns true for these actions whether or not the address is valid, so
                        // an invalid address stays in the field.
                        if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                            editTextAction.onInputComplete(input);
                            recipientTextView.setText("");
                        } else {
                            ToastUtil.toast(R.string.mc_error_invalid_email);
                        }

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        recipientTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                if (input != null && input.trim().length() > 0 && withEndSuffix(input)) {
                    input = input.substring(0, input.length() - 1);
                    if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                        editTextAction.onInputComplete(input);
                        recipientTextView.setText("");
                    } else {
                        ToastUtil.toast(R.string.mc_error_invalid_email);
                    }
                }
            }
        });

    }

    /**
     * Returns true if the text ends with any entry of END_INPUT_SUFFIX. Callers have already
     * checked that the text is not blank.
     */
    private boolean withEndSuffix(String data) {
        for (String suffix : END_INPUT_SUFFIX) {
            if (data.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets create report the mail it built, so the send steps run once the mail exists.
     */
    interface CreateMailCallback {
        public void OnCreateMailFinish(Mail mail);
    }

    /**
     * Supplied by each recipient field's caller: onInputComplete receives a valid address and
     * onDelete receives the index of the entry to remove.
     */
    interface RecipientEditTextAction {
        void onInputComplete(String mail);
        void onDelete(int position);
    }

}
