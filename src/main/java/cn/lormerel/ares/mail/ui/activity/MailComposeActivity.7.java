/*
 * Builds, saves and sends a mail from the compose screen. create() collects recipients and subject
 * synchronously, then reads the body, signature and (when a quote is kept) quoted HTML from their
 * web views in nested callbacks, so each step runs only after the one before returns. It joins
 * them into one HTML body, records editor state in a MailDraftExtra serialized to JSON, and hands
 * the result of MailManager.createMail to a callback. saveEditStatus() stores the same editor
 * state in SharedPreferences unless finish() has marked a normal end, and
 * shouldRecoverEditStatus() reads that flag back. send() validates the recipients and subject
 * before starting creation.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.EditText;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.compose.Attachment;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.ares.mail.util.HtmlConverter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 信件撰写
 */
public class MailComposeActivity extends BaseSwipeBackActivity {
    /**
     * One shared Gson instance turns the MailDraftExtra into the JSON extra string passed to
     * createMail.
     */
    private static Gson sGson = new Gson();

    private MailAccount mMailAccount;
    private MailManager mMailManager;
    private Mail mQuotedMail;
    /**
     * Saved under "quoted_mail_id" by saveEditStatus, while create() takes the quoted id from
     * mQuotedMail.getId() instead.
     */
    private long mQuotedMailId;
    /**
     * Starts as an empty list, so create() can size its id array and pass the list to createMail
     * without a null check.
     */
    private List<MailAttachment> mQuotedMailAttachments = new ArrayList<>();
    /**
     * saveEditStatus calls getValue() on this, so it must be set before the editor state is saved.
     */
    private Mail.Type mType;

    /**
     * Passed to createMail and stored both in the draft extra and under "mail_id" in the saved
     * edit state.
     */
    private long mMailId;

    private MailComposeRecipientViewController recipientViewController;
    private EditText subjectEditText;
    private SummernoteWebview quoteMailSummernoteWebView;
    private SummernoteWebview contentEditWebview;
    private SummernoteWebview signatureWebview;
    private AttachmentPresenter attachmentPresenter;

    /**
     * Receives the created mail, or null when createMail threw, because create() swallows that
     * exception.
     */
    interface CreateMailCallback {
        void OnCreateMailFinish(Mail mail);
    }

    /**
     * Its ordinal is persisted as "quoted_mail_relation", so reordering the constants changes what
     * a saved value means.
     */
    public enum QuotedMailRelation {

        /**
         * 存在引用的信件
         */
        Quoted,
        /**
         * 没有引用的信件
         */
        No_Quoted,
        /**
         * 存在引用的信件，并且对引用信件做了编辑
         */
        Edit_Quoted_Mail,
        /**
         * 页面初始化阶段信件的引用状态
         */
        Hidden
    }

    /**
     * Starts as Hidden, and create() fetches quoted HTML only for Quoted or Edit_Quoted_Mail, so
     * the initial state adds no quote.
     */
    private QuotedMailRelation quotedMailRelation = QuotedMailRelation.Hidden;

    /**
     * Selects the invite send path at the end of send() when the subject is not blank.
     */
    private boolean mSendMailForInvite = false;

    /**
     * Filled in by create() and serialized with Gson as the draft extra; notifyNums stays null
     * when nobody is to be notified, and quotedMailId is -1 when there is no quoted mail.
     */
    private class MailDraftExtra {
        public long mailId;
        public String signature;
        public Mail.Type type;
        public String[] attPaths;
        public long quotedMailId;
        public long[] quotedAttIds;
        public String quotedMailContent;
        public String[] notifyNums;
        public String content;
        public QuotedMailRelation quotedRelation;
    }

    /**
     * When inviteMail is non-empty it becomes the only To address, using the address as its
     * display name too, while Cc and Bcc still come from the recipient controller.
     */
    private void create(String inviteMail, CreateMailCallback createMailCallback) {
        final MailDraftExtra mailDraftExtra = new MailDraftExtra();

        //获取收件人
        List<MailAddress> to = new ArrayList<>();
        if (StringUtils.isNotEmpty(inviteMail)) {
            to.add(new MailAddressBean(inviteMail, inviteMail));
        } else {
            for (BaseContact baseContact : recipientViewController.getSelectedToRecipient()) {
                to.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
            }
        }

        //获取抄送人
        List<MailAddress> cc = new ArrayList<>();
        for (BaseContact baseContact : recipientViewController.getSelectedCcRecipient()) {
            cc.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
        }

        //获取密送人
        List<MailAddress> bcc = new ArrayList<>();
        for (BaseContact baseContact : recipientViewController.getSelectedBccRecipient()) {
            bcc.add(new MailAddressBean(baseContact.getDisplayName(), baseContact.getEmail()));
        }

        //获取提醒人
        String[] notifyNumsArray = recipientViewController.getSelectedNotifyRecipientPhoneNumber();
        // Leaves notifyNums null rather than storing an empty array.
        if (ArrayUtils.isNotEmpty(notifyNumsArray)) {
            mailDraftExtra.notifyNums = notifyNumsArray;
        }

        String subject = subjectEditText.getText().toString();

        // getHTML answers through a callback, so everything that needs the body runs inside it;
        // the signature and quote reads are nested in turn, fixing the order body, signature,
        // quote.
        contentEditWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
            @Override
            public void onGetHTMLContent(String content) {
                final StringBuilder htmlBuilder = new StringBuilder(content);

                //记录邮件正文富文本
                mailDraftExtra.content = htmlBuilder.toString();

                //如果是邀请邮件，需要替换连接占位字符串
                if (StringUtils.isNotEmpty(inviteMail)) {
                    String rawInviteMailContent = htmlBuilder.toString();
                    htmlBuilder.delete(0, htmlBuilder.length());
                    // StringUtils.replace swaps every occurrence of the placeholder for the
                    // accept-invite URL built from the account's email and the invited address.
                    htmlBuilder.append(StringUtils.replace(rawInviteMailContent, "${invite_link}", constructAcceptInviteUrl(mMailAccount.getEmail(), inviteMail)));
                }

                signatureWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                    @Override
                    public void onGetHTMLContent(String content) {

                        //记录签名档富文本
                        String signatureHTML = content;
                        mailDraftExtra.signature = signatureHTML;
                        // A null or empty signature adds nothing; otherwise it follows two breaks,
                        // e.g. "<p>Hi</p>" with "<p>Sig</p>" becomes
                        // "<p>Hi</p><br/><br/><p>Sig</p>".
                        if (signatureHTML != null && signatureHTML.length() > 0) {
                            htmlBuilder.append("<br/><br/>" + signatureHTML);
                        }

                        //记录引用编辑记录
                        mailDraftExtra.quotedRelation = quotedMailRelation;

                        // No_Quoted and Hidden skip the quote read entirely, leaving
                        // quotedMailContent null in the draft extra.
                        if (quotedMailRelation == QuotedMailRelation.Edit_Quoted_Mail || quotedMailRelation == QuotedMailRelation.Quoted) {
                            quoteMailSummernoteWebView.getHTML(new SummernoteWebview.HTMLContentCallback() {
                                @Override
                                public void onGetHTMLContent(String content) {
                                    //记录原始邮件富文本
                                    String quotedMailHTML = content;
                                    mailDraftExtra.quotedMailContent = quotedMailHTML;
                                    // The quote is appended after the signature, so the body order
                                    // is content, signature, quote.
                                    if (quotedMailHTML != null && quotedMailHTML.length() > 0) {
                                        htmlBuilder.append("<br/><br/>" + quotedMailHTML);
                                    }


                                    String tagClassName = "k9mail";
                                    String tagAttributeName = "notifynums";
                                    String notifyNums = buildNotifyNums();
                                    // A blank result from buildNotifyNums skips the marker div and
                                    // leaves the HTML exactly as built so far.
                                    if (!StringUtils.isBlank(notifyNums)) {
                                        //如果存在附加的提醒人，在内容最后加一个特定格式的文本，以传输附加的提醒人
                                        htmlBuilder.append("<div class='" + tagClassName + "'><p>&nbsp<br/>&nbsp</p></div>");
                                        // Jsoup parses the whole body and sets the attribute on
                                        // every element with class "k9mail", including any already
                                        // present in the content or quote, not only the div just
                                        // appended.
                                        Document document = Jsoup.parse(htmlBuilder.toString());
                                        Elements elements = document.getElementsByClass(tagClassName);
                                        for (int i = 0; i < elements.size(); i++) {
                                            Element element = elements.get(i);
                                            element.attr(tagAttributeName, notifyNums);
                                        }
                                        htmlBuilder.delete(0, htmlBuilder.length());
                                        // The serialized Jsoup document replaces the builder's
                                        // text, so from here the body is a full html/head/body
                                        // document.
                                        htmlBuilder.append(document.toString());
                                    }

                                    List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                                    List<File> attachmentFiles = new ArrayList<>();
                                    if (attachmentList != null && attachmentList.size() > 0) {
                                        for (Attachment attachment : attachmentList) {
                                            // Each attachment becomes a File built from the path
                                            // part of its uri.
                                            attachmentFiles.add(new File(attachment.uri.getPath()));
                                        }
                                    }
                                    mailDraftExtra.mailId = mMailId;
                                    mailDraftExtra.type = mType;
                                    // Sized from the file list, so it is an empty array, not null,
                                    // when there are no attachments.
                                    mailDraftExtra.attPaths = new String[attachmentFiles.size()];
                                    for (int i = 0; i < attachmentFiles.size(); i++) {
                                        mailDraftExtra.attPaths[i] = attachmentFiles.get(i).getPath();
                                    }
                                    // -1 marks that no quoted mail is attached.
                                    mailDraftExtra.quotedMailId = mQuotedMail != null ? mQuotedMail.getId() : -1;
                                    mailDraftExtra.quotedAttIds = new long[mQuotedMailAttachments.size()];
                                    for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                        mailDraftExtra.quotedAttIds[i] = mQuotedMailAttachments.get(i).getId();
                                    }

                                    Mail mail = null;
                                    String htmlContent = htmlBuilder.toString();
                                    // The plain-text part is derived from the final HTML, so it
                                    // includes the signature, the quote and the notify marker.
                                    String textContent = HtmlConverter.htmlToText(htmlContent);
                                    try {
                                        // Any exception leaves mail null, and the callback below
                                        // is still called, so callers must handle a null mail.
                                        mail = mMailManager.createMail(mMailId, mMailAccount, to, cc, bcc, subject,
                                                textContent, htmlContent, attachmentFiles, mQuotedMailAttachments, sGson.toJson(mailDraftExtra));
                                    } catch (Exception e) {
                                    }
                                    createMailCallback.OnCreateMailFinish(mail);

                                }
                            });
                        } else {

                            // Repeats the quoted branch's notify marker, attachment, draft extra
                            // and createMail steps without a quote; a change to one branch must be
                            // made in both.
                            String tagClassName = "k9mail";
                            String tagAttributeName = "notifynums";
                            String notifyNums = buildNotifyNums();
                            if (!StringUtils.isBlank(notifyNums)) {
                                //如果存在附加的提醒人，在内容最后加一个特定格式的文本，以传输附加的提醒人
                                htmlBuilder.append("<div class='" + tagClassName + "'><p>&nbsp<br/>&nbsp</p></div>");
                                Document document = Jsoup.parse(htmlBuilder.toString());
                                Elements elements = document.getElementsByClass(tagClassName);
                                for (int i = 0; i < elements.size(); i++) {
                                    Element element = elements.get(i);
                                    element.attr(tagAttributeName, notifyNums);
                                }
                                htmlBuilder.delete(0, htmlBuilder.length());
                                htmlBuilder.append(document.toString());
                            }

                            List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                            List<File> attachmentFiles = new ArrayList<>();
                            if (attachmentList != null && attachmentList.size() > 0) {
                                for (Attachment attachment : attachmentList) {
                                    attachmentFiles.add(new File(attachment.uri.getPath()));
                                }
                            }
                            mailDraftExtra.mailId = mMailId;
                            mailDraftExtra.type = mType;
                            mailDraftExtra.attPaths = new String[attachmentFiles.size()];
                            for (int i = 0; i < attachmentFiles.size(); i++) {
                                mailDraftExtra.attPaths[i] = attachmentFiles.get(i).getPath();
                            }
                            mailDraftExtra.quotedMailId = mQuotedMail != null ? mQuotedMail.getId() : -1;
                            mailDraftExtra.quotedAttIds = new long[mQuotedMailAttachments.size()];
                            for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                mailDraftExtra.quotedAttIds[i] = mQuotedMailAttachments.get(i).getId();
                            }

                            Mail mail = null;
                            String htmlContent = htmlBuilder.toString();
                            String textContent = HtmlConverter.htmlToText(htmlContent);
                            try {
                                mail = mMailManager.createMail(mMailId, mMailAccount, to, cc, bcc, subject,
                                        textContent, htmlContent, attachmentFiles, mQuotedMailAttachments, sGson.toJson(mailDraftExtra));
                            } catch (Exception e) {
                            }
                            createMailCallback.OnCreateMailFinish(mail);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the flag saveEditStatus sets to true; clearSavedEditStatus removes it, so this returns
     * false after a normal finish.
     */
    public static boolean shouldRecoverEditStatus() {
        SharedPreferences sp = LormeRelApplication.getInstance().getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
        boolean needRecover = sp.getBoolean("shared_preferences_key_need_recover_status", false);
        return needRecover;
    }

    public static boolean dealingWithCameraFile() {
        // True when getCameraTargetFilePath returns a non-empty path.
        return StringUtils.isNotEmpty(getCameraTargetFilePath());
    }

    /**
     * 标记撰写是否正常结束，正常结束时清除保存的编辑状态，否则保存编辑状态
     */
    private boolean normalFinished = false;

    @Override
    public void finish() {
        // After closing, marks the end as normal so later saveEditStatus calls write nothing, and
        // wipes any saved state.
        super.finish();
        normalFinished = true;
        clearSavedEditStatus();
    }

    /**
     * 结束页面，但不清除已保存的编辑状态
     */
    public void retainEditStatusFinish() {
        // Calls super.finish() directly, skipping the override, so normalFinished stays false and
        // saved state is kept for recovery.
        super.finish();
    }

    private void saveEditStatus() {
        if (!normalFinished) {
            // Writes to the same preference file that shouldRecoverEditStatus and
            // clearSavedEditStatus use.
            SharedPreferences sp = getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("shared_preferences_key_need_recover_status", true);
            editor.putLong("mail_id", mMailId);
            // Saved as the int from getValue(); a null mType throws here.
            editor.putInt("type", mType.getValue());
            // Recipients are stored as sets of email addresses, so duplicates collapse and their
            // order is not kept.
            editor.putStringSet("to", stringArrayToSet(recipientViewController.getSelectedToRecipientEmail()));
            editor.putStringSet("cc", stringArrayToSet(recipientViewController.getSelectedCcRecipientEmail()));
            editor.putStringSet("bcc", stringArrayToSet(recipientViewController.getSelectedBccRecipientEmail()));
            editor.putStringSet("notify", stringArrayToSet(recipientViewController.getSelectedNotifyRecipientPhoneNumber()));
            editor.putString("subject", subjectEditText.getText().toString());
            // Body, signature and quote are read through nested callbacks, and commit runs only in
            // the innermost one, so nothing is written until all three web views have answered.
            contentEditWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                @Override
                public void onGetHTMLContent(String content) {
                    editor.putString("content", content);
                    signatureWebview.getHTML(new SummernoteWebview.HTMLContentCallback() {
                        @Override
                        public void onGetHTMLContent(String content) {
                            editor.putString("signature", content);
                            List<Attachment> attachmentList = attachmentPresenter.createAttachmentList();
                            // The attachment key is written only when attachments exist; otherwise
                            // any value from an earlier commit stays as it was.
                            if (attachmentList != null && attachmentList.size() > 0) {
                                Set<String> atts = new HashSet<>();
                                for (int i = 0; i < attachmentList.size(); i++) {
                                    atts.add(attachmentList.get(i).uri.getPath());
                                }
                                editor.putStringSet("att_path", atts);
                            }
                            editor.putLong("quoted_mail_id", mQuotedMailId);
                            if (mQuotedMailAttachments != null && mQuotedMailAttachments.size() > 0) {
                                Set<String> attachmentIds = new HashSet<>();
                                for (int i = 0; i < mQuotedMailAttachments.size(); i++) {
                                    // Ids are stored as decimal strings because SharedPreferences
                                    // holds only string sets.
                                    attachmentIds.add(mQuotedMailAttachments.get(i).getId() + "");
                                }
                                editor.putStringSet("quoted_mail_attachment_id", attachmentIds);
                            }
                            quoteMailSummernoteWebView.getHTML(new SummernoteWebview.HTMLContentCallback() {
                                @Override
                                public void onGetHTMLContent(String content) {
                                    editor.putString("edited_org_mail", content);
                                    // Saved as the enum ordinal, read back against
                                    // QuotedMailRelation's current constant order.
                                    editor.putInt("quoted_mail_relation", quotedMailRelation.ordinal());
                                    // commit writes synchronously, so every key put above is saved
                                    // in one write.
                                    editor.commit();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Never returns null: a null or empty array gives an empty set, so putStringSet always gets a
     * set.
     */
    private Set<String> stringArrayToSet(String[] stringArray) {
        Set<String> set = new HashSet<>();
        if (stringArray != null && stringArray.length > 0) {
            for (String str : stringArray) {
                set.add(str);
            }
        }
        return set;
    }

    private String[] stringSetToArray(Set<String> set) {
        String[] array = null;
        if (set != null && set.size() != 0) {
            array = new String[set.size()];
            set.toArray(array);
        }
        return array;
    }

    private void clearSavedEditStatus() {
        SharedPreferences sp = getSharedPreferences("shared_preferences_edit_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in the file, including the recover flag, so shouldRecoverEditStatus
        // returns false afterwards.
        editor.clear();
        editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the bundle; editor state is kept through saveEditStatus instead.
        super.onSaveInstanceState(outState);
    }

    private void save(MailFolder folder, Mail mail) throws LormeRelException {
        // Passes straight to MailManager.saveMail, and its LormeRelException reaches the caller.
        mMailManager.saveMail(mMailAccount, folder, mail);
    }

    private void send() {
        // The analytics event is recorded before validation, so attempts that fail the checks
        // below are counted too.
        MobclickAgent.onEvent(this, "send_mail");

        // Checks run in order To, Cc, Bcc, notify; the first failure shows a toast, focuses that
        // field and stops.
        if (!examToRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_to);
            recipientViewController.focusToRecipient();
            return;
        }
        if (!examCcRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_cc);
            recipientViewController.focusCcRecipient();
            return;
        }
        if (!examBccRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_mail_toast_input_right_email_address_bcc);
            recipientViewController.focusBccRecipient();
            return;
        }
        if (!examNotifyRecipientRemainInput()) {
            ToastUtil.toast(R.string.mc_error_invalid_telephone_number);
            recipientViewController.focusNotifyRecipient();
            return;
        }
        // At least one To, Cc or Bcc recipient is required; notify recipients alone are not
        // enough.
        if (recipientViewController.getSelectedToRecipient().size() == 0 && recipientViewController.getSelectedCcRecipient().size() == 0 && recipientViewController.getSelectedBccRecipient().size() == 0) {
            recipientViewController.focusToRecipient();
            ToastUtil.toast(R.string.mc_mail_toast_at_least_choose_one_contact);
            return;
        }

        String subject = subjectEditText.getText().toString();
        // Empty or whitespace-only subjects ask for confirmation, and the confirm button always
        // calls createMailAndSend whatever mSendMailForInvite holds.
        if (StringUtils.isBlank(subject)) {
            DialogHelper.getInstance().showDialog(this, getString(R.string.mc_mail_dialog_title_tip),
                    getString(R.string.mc_mail_dialog_content_mail_no_subject),
                    getString(R.string.mc_mail_dialog_btn_goon_send),
                    getString(R.string.mc_mail_dialog_btn_cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MailComposeActivity.this.createMailAndSend();
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Cancelling returns focus to the subject field so it can be filled
                            // in.
                            subjectEditText.requestFocus();
                        }
                    });
        } else {
            // With a subject present, the invite flag picks createMailAndSendForInvite over the
            // normal send.
            if (mSendMailForInvite) {
                createMailAndSendForInvite();
            } else {
                createMailAndSend();

            }
        }
    }
}
