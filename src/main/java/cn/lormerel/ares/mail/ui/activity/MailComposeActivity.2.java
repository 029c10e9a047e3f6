/*
 * Builds the Intent that opens the mail compose screen, and holds the controller that draws that
 * screen's attachment rows. One static entry point takes fields the caller already has. The other
 * derives them from an existing Mail on a background thread: it loads the mail if needed, parses a
 * JSON draft extra, pulls notify numbers from marked HTML and turns attachments into a forward.
 * Both routes go through generateIntent and start the activity only if the extras bundle is not
 * too large. The controller keys row views by attachment URI and tracks running quoted-attachment
 * downloads by attachment id, so a second click on a row can cancel its download.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.ui.activity.compose.Attachment;
import cn.lormerel.ares.mail.ui.activity.compose.AttachmentPresenter;
import cn.lormerel.ares.mail.util.AttachmentUtil;
import cn.lormerel.ares.mail.util.SizeFormatter;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MailComposeActivity extends BaseSwipeBackActivity {

    /**
     * Shared by the static actionStart(Activity, Mail) to parse a mail's extra JSON into
     * MailDraftExtra; it is used from the background thread that method starts.
     */
    private static Gson sGson = new Gson();

    private LinearLayout attachmentContainer;

    private TextView attachmentCountTextView;

    private MailManager mMailManager;

    /**
     * Maps the URI of a quoted attachment's row to its MailAttachment; the row click handler looks
     * the attachment up here to open or download it.
     */
    private HashMap<Uri, MailAttachment> mQuotedMailNormalAttachments = new HashMap<>();

    /**
     * An id is present only while its download is running; the click handler, onProgress,
     * onSuccess and onFailure all read or remove entries here.
     */
    private Map<Long, MailProgressCallback> mDownloadingAttachments = Collections.synchronizedMap(new HashMap<Long, MailProgressCallback>());

    /**
     * The mail whose attachments are quoted; it is passed to openAttachment and loadAttachment for
     * every quoted-attachment action.
     */
    private Mail mQuotedMail;

    private AttachmentPresenter attachmentPresenter;

    private boolean normalFinished = false;

    /**
     * If SystemTool.isBundleTooLarge rejects the extras, only a toast is shown and the compose
     * screen is not opened.
     */
    public static void actionStart(Activity from, long mailId, Mail.Type type, String[] tos, String[] ccs,
                                   String[] bccs, String subject, String content, String signature,
                                   String[] attPaths, long quotedMailId, long[] quotedMailAttachmentIds) {

        Intent intent = generateIntent(from, mailId, type, tos, ccs, bccs, subject,
                content, signature, attPaths, quotedMailId, quotedMailAttachmentIds);
        if (SystemTool.isBundleTooLarge(intent.getExtras())) {
            ToastUtil.toast(R.string.mc_mail_compose_too_large_data_in_bundle);
        } else {
            from.startActivity(intent);
        }
    }


    /**
     * Runs on a new thread because loading the mail and parsing its HTML can block. A local mail
     * reopens as a draft under its own id, and any other mail opens as a new mail with id -1.
     */
    public static void actionStart(final Activity context, final Mail mail) {
        new Thread() {
            public void run() {
                if (!(mail.isLocal() || mail.isDownloaded())) {
                    MailManager mailManager = MailManager.getInstance(context);
                    // load mail first
                    try {
                        // Fills the mail in place only when it is neither local nor downloaded. On
                        // failure a toast is shown and the method goes on with whatever the mail
                        // already holds.
                        mailManager.getMail(mailManager.getCurrentAccount(), mailManager.getCurrentFolder(), mail);
                    } catch (LormeRelException e) {
                        e.printStackTrace();
                        ToastUtil.toast( R.string.mc_error_load_mail_failed);
                    }
                }
                MailDraftExtra mailDraftExtra = null;
                String mailExtra = mail.getExtra();
                // A mail whose extra differs from Mail.DEFAULT_EXTRA carries draft state as JSON.
                // When it is parsed, it supplies the type, content, signature, attachment paths,
                // quoted-mail data and notify numbers.
                if (mailExtra != Mail.DEFAULT_EXTRA) {
                    mailDraftExtra = sGson.fromJson(mailExtra, MailDraftExtra.class);
                }
                // if this mail is a local mail, it will regard as a draft, and user can edit it as draft
                // else, a mail will regard as forward mail, user can edit as a creating new mail
                long mailId = mail.isLocal() ? mail.getId() : -1;
                Mail.Type type = mailDraftExtra == null ? Mail.Type.NORMAL : mailDraftExtra.type;
                String[] tos = collectEmails(mail.getTo());
                String[] ccs = collectEmails(mail.getCc());
                String[] bccs = collectEmails(mail.getBcc());
                String subject = mail.getSubject();
                String content = (mailDraftExtra == null ? null : mailDraftExtra.content);

                // Takes notify numbers from the first element with class k9mail whose notifynums
                // attribute is not blank; later matching elements are ignored.
                String k9PreTagClassName = "k9mail";
                String notifyNumAttr = "notifynums";
                String[] notifyNums = null;
                String html = mail.getHtml();
                if (!StringUtils.isBlank(html)) {
                    Document doc = Jsoup.parse(html);
                    Elements elements = doc.getElementsByClass(k9PreTagClassName);
                    for (int i = 0; i < elements.size(); i++) {
                        Element element = elements.get(i);
                        String numbers = element.attr(notifyNumAttr);
                        if (!StringUtils.isBlank(numbers)) {
                            notifyNums = splitNotifyNums(numbers);
                            break;
                        }
                    }
                }


                // Notify numbers stored in the draft extra replace any found in the HTML.
                if (mailDraftExtra != null && mailDraftExtra.notifyNums != null) {
                    notifyNums = mailDraftExtra.notifyNums;
                }

                // Without a draft extra, content falls back to the HTML and then to the plain
                // text. For example, an empty HTML body and plain text "Hi" give content "Hi".
                if (mailDraftExtra == null && (content == null || content.length() == 0)) {
                    if (html != null && html.length() > 0) {
                        content = html;
                    }
                }
                if (mailDraftExtra == null && (content == null || content.length() == 0)) {
                    content = mail.getPlain();
                }
                // With no draft extra the signature is a single space rather than null.
                String signature = mailDraftExtra == null ? " " : mailDraftExtra.signature;

                String[] attPaths = mailDraftExtra == null ? null : mailDraftExtra.attPaths;
                long quotedMailId = mailDraftExtra == null ? -1 : mailDraftExtra.quotedMailId;
                long[] quotedMailAttachmentIds = mailDraftExtra == null ? null : mailDraftExtra.quotedAttIds;
                // Without a draft extra, a mail with attachments becomes a forward. quotedMailId
                // becomes this mail's id, every attachment id is listed, and the type becomes
                // FORWARD_FILE. For attachments with ids 7 and 9, quotedMailAttachmentIds is {7,
                // 9}.
                if (mailDraftExtra == null && mail.getAttachments() != null) {
                    List<MailAttachment> attachments = new ArrayList<>();
                    for (MailAttachment attachment : mail.getAttachments()) {
                        attachments.add(attachment);
                    }
                    if (attachments.size() > 0) {       //这里是转发邮件
                        quotedMailId = mail.getId();
                        quotedMailAttachmentIds = new long[attachments.size()];
                        for (int i = 0; i < attachments.size(); i++) {
                            quotedMailAttachmentIds[i] = attachments.get(i).getId();
                        }
                        type = Mail.Type.FORWARD_FILE;      //代表转发邮件
                    }
                }

                Intent intent = generateIntent(context, mailId, type, tos, ccs, bccs, subject,
                        content, signature, attPaths, quotedMailId, quotedMailAttachmentIds);

                // The quoted relation goes into the Intent only when the draft extra has one. The
                // edited original content is added only for Edit_Quoted_Mail.
                if (mailDraftExtra != null) {
                    if (mailDraftExtra.quotedRelation != null) {
                        intent.putExtra("quoted_mail_relation", mailDraftExtra.quotedRelation);
                        if (mailDraftExtra.quotedRelation == QuotedMailRelation.Edit_Quoted_Mail) {
                            intent.putExtra("edited_org_mail", mailDraftExtra.quotedMailContent);
                        }
                    }
                }
                if (notifyNums != null) {
                    intent.putExtra("notify", notifyNums);
                }
                // Uses the same size guard as the other actionStart, after the notify and relation
                // extras have been added.
                if (SystemTool.isBundleTooLarge(intent.getExtras())) {
                    ToastUtil.toast(R.string.mc_mail_compose_too_large_data_in_bundle);
                } else {
                    context.startActivity(intent);
                }
            }
        }.start();

    }

    /**
     * Returns null for null or blank input. StringUtils.split treats adjacent commas as one
     * separator, and each item is trimmed, so "10, 20" gives {"10", "20"}.
     */
    private static String[] splitNotifyNums(String nums) {
        if (!StringUtils.isBlank(nums)) {
            String[] rawNums = StringUtils.split(nums, ",");
            String[] result = new String[rawNums.length];
            for (int i = 0; i < rawNums.length; i++) {
                result[i] = StringUtils.trim(rawNums[i]);
            }
            return result;
        }

        return null;
    }


    /**
     * mail_id, type, subject, content, signature and quoted_mail_id are always put, even when null
     * or -1. The array extras are put only when non-empty, so the receiver sees a missing key
     * instead of an empty array. type must not be null, because getValue is called on it.
     */
    private static Intent generateIntent(Activity from, long mailId, Mail.Type type, String[] tos, String[] ccs,
                                         String[] bccs, String subject, String content, String signature,
                                         String[] attPaths, long quotedMailId, long[] quotedMailAttachmentIds) {
        Intent intent = new Intent(from, MailComposeActivity.class);
        intent.putExtra("mail_id", mailId);
        intent.putExtra("type", type.getValue());
        if (tos != null && tos.length > 0) {
            intent.putExtra("to", tos);
        }
        if (ccs != null && ccs.length > 0) {
            intent.putExtra("cc", ccs);
        }
        if (bccs != null && bccs.length > 0) {
            intent.putExtra("bcc", bccs);
        }
        intent.putExtra("subject", subject);
        intent.putExtra("content", content);
        intent.putExtra("signature", signature);
        if (attPaths != null && attPaths.length > 0) {
            intent.putExtra("att_path", attPaths);
        }
        intent.putExtra("quoted_mail_id", quotedMailId);

        if (quotedMailAttachmentIds != null && quotedMailAttachmentIds.length > 0) {
            intent.putExtra("quoted_mail_attachment_id", quotedMailAttachmentIds);
        }
        return intent;
    }


    /**
     * Returns null, not an empty array, for a null or empty list, so generateIntent leaves the key
     * out. Only the bare address is kept, without any display name.
     */
    private static String[] collectEmails(List<MailAddress> addrs) {
        if (addrs == null || addrs.size() == 0) {
            return null;
        }

        String[] emails = new String[addrs.size()];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = addrs.get(i).getAddress();
        }
        return emails;
    }

    /**
     * Gson fills these public fields from the mail's extra JSON by field name, so renaming a field
     * stops it from being read out of stored drafts.
     */
    private class MailDraftExtra {

        public Mail.Type type;

        public long mailId;

        public String content;

        public String signature;

        public String[] attPaths;

        public QuotedMailRelation quotedRelation;

        public long quotedMailId;

        public long[] quotedAttIds;

        public String quotedMailContent;

        public String[] notifyNums;


    }

    /**
     * Tells how a quoted original mail relates to the draft. Only Edit_Quoted_Mail makes
     * actionStart also pass the edited original content.
     */
    public enum QuotedMailRelation {
        Quoted,
        No_Quoted,
        Edit_Quoted_Mail,
        Hidden
    }

    /**
     * AttachmentPresenter drives this controller. The attachmentViews map, keyed by URI, is the
     * only link between an Attachment and its row, so add, update and remove must all use the same
     * URI.
     */
    AttachmentPresenter.MailComposeAttachementViewController attachementViewController = new AttachmentPresenter.MailComposeAttachementViewController() {
        private HashMap<Uri, View> attachmentViews = new HashMap<>();

        @Override
        public void addAttachmentView(final Attachment attachment) {
            View view = getLayoutInflater().inflate(R.layout.item_attachment_mail_compose,
                    attachmentContainer, false);
            // The view must be in the map before updateAttachmentView runs, because that method
            // looks it up by URI and does nothing when it is absent.
            attachmentViews.put(attachment.uri, view);
            updateAttachmentView(attachment);
            attachmentContainer.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter previews the user's own attachments. Quoted attachments are
                    // opened through MailManager once downloaded, or are downloaded on click.
                    if (!attachment.isQuotedAttachment()) {
                        attachmentPresenter.previewAttachment(attachment.uri);
                    } else {
                        final MailAttachment mailAttachment = (MailAttachment) mQuotedMailNormalAttachments.get(attachment.uri);
                        if (mailAttachment.isDownloaded()) {
                            mMailManager.openAttachment(MailComposeActivity.this, mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, null);
                        } else {
                            final View progressView = view.findViewById(R.id.progressBar);
                            if (mDownloadingAttachments.containsKey(mailAttachment.getId())) {
                                // a second click cancels the running download
                                MailProgressCallback callback = mDownloadingAttachments.remove(mailAttachment.getId());
                                // The removed callback can be null if the download finished
                                // between the check and the remove. Cancelling only sets a flag on
                                // the callback, and the progress bar is hidden at once.
                                if (callback != null) {
                                    callback.setCanceled(true);
                                }
                                progressView.setVisibility(View.GONE);
                            } else {
                                MailProgressCallback<MailAttachment> callback = new MailProgressCallback<MailAttachment>() {
                                    @Override
                                    public void onProgress(int progress) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The bar is shown only while the id is still in the
                                                // map, so a progress report that arrives after a
                                                // cancel leaves it hidden.
                                                if (mDownloadingAttachments.containsKey(mailAttachment.getId())) {
                                                    progressView.setVisibility(View.VISIBLE);
                                                } else {
                                                    progressView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(MailAttachment result) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clearing the entry means a later click no longer
                                                // counts as a cancel; after hiding the bar, the
                                                // downloaded attachment is opened at once.
                                                mDownloadingAttachments.remove(mailAttachment.getId());
                                                progressView.setVisibility(View.GONE);
                                                mMailManager.openAttachment(MailComposeActivity.this, mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String errCode, String errMsg) {
                                        MailComposeActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A failed download is only cleared, with no
                                                // message, so the next click starts a new download.
                                                mDownloadingAttachments.remove(mailAttachment.getId());
                                                progressView.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                };
                                // The callback is registered before loadAttachment is called, so
                                // the entry exists whenever a progress or result callback checks
                                // for it.
                                mDownloadingAttachments.put(mailAttachment.getId(), callback);
                                mMailManager.loadAttachment(mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder(), mQuotedMail, mailAttachment, callback);
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void removeAttachmentView(final Attachment attachment) {
            // The count hint is read from attachmentViews, so the map entry must be removed before
            // updateAttachmentCountHint runs. The quoted attachment for this URI is dropped as
            // well.
            View view = attachmentViews.get(attachment.uri);
            attachmentContainer.removeView(view);
            attachmentViews.remove(attachment.uri);
            removeQuotedNormalAttachment(attachment.uri);
            updateAttachmentCountHint();
        }

        @Override
        public void updateAttachmentView(final Attachment attachment) {
            View view = attachmentViews.get(attachment.uri);
            if (view != null) {
                // Any state other than URI_ONLY counts as loaded. The name, the formatted size and
                // an icon chosen by file name are then shown. Glide loads an image thumbnail only
                // for attachments that are not quoted, and quoted images keep the icon.
                boolean loadComplete = (attachment.state != Attachment.LoadingState.URI_ONLY);

                TextView nameTextView = view.findViewById(R.id.attachment_name_tv);
                TextView sizeTextView = view.findViewById(R.id.attachment_size_tv);
                View progressView = view.findViewById(R.id.progressBar);
                ImageView deleteImageView = view.findViewById(R.id.attachment_delete_iv);
                ImageView contentView = view.findViewById(R.id.attachment_content_iv);
                if (loadComplete) {
                    progressView.setVisibility(View.GONE);
                    nameTextView.setText(attachment.name);
                    sizeTextView.setText(SizeFormatter.formatSize(MailComposeActivity.this, attachment.size));

                    contentView.setImageResource(AttachmentUtil.getFileIconResIdByName(attachment.name));
                    if (AttachmentUtil.isImage(attachment.name) && !attachment.isQuotedAttachment()) {
                        Glide.with(MailComposeActivity.this).load(attachment.uri).into(contentView);
                    }
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    nameTextView.setText(R.string.mc_mail_attachment_loading);
                    sizeTextView.setText("");
                    contentView.setImageResource(AttachmentUtil.unknownFileIcon);
                }
                // The delete listener is set again on every update. Removal goes through the
                // presenter by URI rather than taking the view out here.
                deleteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachmentPresenter.removeAttachment(attachment.uri);
                    }
                });
                updateAttachmentCountHint();
            }

        }

        // Counts every row in attachmentViews, including rows still loading. Zero rows show empty
        // text rather than "0".
        private void updateAttachmentCountHint() {
            int attachmentVisibleCount = attachmentViews.size();
            if (attachmentVisibleCount > 0) {
                attachmentCountTextView.setText(attachmentVisibleCount + "");
            } else {
                attachmentCountTextView.setText("");
            }
        }

    };

}
