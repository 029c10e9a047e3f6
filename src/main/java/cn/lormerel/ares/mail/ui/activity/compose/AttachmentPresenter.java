/*
 * Keeps the attachments of a mail being composed and keeps the compose view in step through a
 * view-controller callback. addAttachment(Uri) turns the source URI into a file URI and rejects
 * duplicates with a toast. Otherwise it stores the attachment, adds its view and, for URI_ONLY
 * attachments, starts a LoaderManager loader. When the loader finishes, the result is checked
 * against a total-size limit and then either replaces the stored entry or is removed. Attachments
 * quoted from an existing mail use a synthetic URI and start with metadata already known, so they
 * start no loader. createAttachmentList leaves them out.
 */
package cn.lormerel.ares.mail.ui.activity.compose;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.util.ContentUriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class AttachmentPresenter {

    /**
     * Implemented by the compose screen. The presenter calls add when an attachment is inserted,
     * update when its metadata has loaded, and remove when the user deletes it or the size limit
     * rejects it.
     */
    public interface MailComposeAttachementViewController {
        void addAttachmentView(Attachment attachment);

        void updateAttachmentView(Attachment attachment);

        void removeAttachmentView(Attachment attachment);
    }

    private static final String CONTENT_SCHEMA = "content";

    /**
     * Bundle key under which the attachment URI reaches onCreateLoader, which uses it to look up
     * the stored entry.
     */
    private static final String LOADER_ARG_ATTACHMENT = "attachment";

    private Activity activity;
    private MailComposeAttachementViewController mailComposeAttachementViewController;
    private LoaderManager loaderManager;

    /**
     * Loader ids are handed out sequentially and never reused within a presenter, so each
     * attachment gets its own loader id.
     */
    private int nextLoaderId = 0;

    /**
     * Keyed by file URI (or quoted URI), which makes duplicates detectable. Insertion order is
     * preserved, so createAttachmentList returns attachments in the order they were added.
     */
    private LinkedHashMap<Uri, Attachment> attachments;
    /**
     * Running total in bytes of attachments accepted by isExceedAttachmentSizeLimit.
     */
    private long mTotalSize = 0;

    public AttachmentPresenter(Activity activity, MailComposeAttachementViewController mailComposeAttachementViewController, LoaderManager loaderManager) {
        this.activity = activity;
        this.mailComposeAttachementViewController = mailComposeAttachementViewController;
        this.loaderManager = loaderManager;

        attachments = new LinkedHashMap<>();
    }

    /**
     * Builds a new list of the non-quoted attachments in insertion order.
     */
    public ArrayList<Attachment> createAttachmentList() {
        ArrayList<Attachment> result = new ArrayList<>();

        for (Attachment attachment : attachments.values()) {
            if (!attachment.isQuotedAttachment()) {
                result.add(attachment);
            }
        }

        return result;
    }

    /**
     * Does nothing for an unknown URI or for a path that does not exist on disk. The TBS
     * preference decides how FileApi opens the file.
     */
    public void previewAttachment(Uri uri) {
        if (attachments.containsKey(uri)) {
            Attachment attachment = attachments.get(uri);
            File attachmentFile = new File(attachment.uri.getPath());

            if (attachmentFile !=null && attachmentFile.exists()) {
                FileApi.open(activity, attachmentFile, GlobalPreferences.isEnableTbs());
            }
        }
    }

    /**
     * Expects uri to be a key of attachments. The loader is destroyed first so that a pending
     * metadata load is dropped. mTotalSize is not reduced here; resetTotalSize recomputes it from
     * the remaining entries.
     */
    public void removeAttachment(Uri uri) {
        Attachment attachment = attachments.get(uri);
        loaderManager.destroyLoader(attachment.loaderId);
        mailComposeAttachementViewController.removeAttachmentView(attachment);

        attachments.remove(uri);
    }

    public void addAttachment(Uri uri) {
        addAttachment(uri, null);
    }

    public void addAttachment(MailAttachment mailAttachment) {
        Uri uri = Uri.parse("quoted_attachment://" + mailAttachment.getId());
        if (!attachments.containsKey(uri)) {
            int loaderId = getNextFreeLoaderId();

            // METADATA state with name and size already filled means addAttachmentAndStartLoader
            // starts no loader for it.
            Attachment attachment = new Attachment(uri, Attachment.LoadingState.METADATA, loaderId,
                    null, mailAttachment.getName(), mailAttachment.getSize(), null);

            addAttachmentAndStartLoader(attachment);
        }
    }

    public void addAttachment(Uri uri, String contentType) {
        Uri fileUri = toFileUri(uri);

        if (fileUri != null) {
            // Duplicates are checked on the resolved file URI, so a content URI and a file URI
            // pointing to the same file count as the same attachment.
            if (attachments.containsKey(fileUri)) {
                ToastUtil.toast(String.format(LormeRelApplication.getInstance()
                        .getString(R.string.mc_mail_attachment_already_add), attachments.get(fileUri).name));
            } else {
                int loaderId = getNextFreeLoaderId();
                Attachment attachment = Attachment.createAttachment(fileUri, loaderId, contentType);
                addAttachmentAndStartLoader(attachment);
            }
        }
    }

    /**
     * Sums every current entry with a known size, quoted attachments included; a null size
     * contributes nothing.
     */
    public void resetTotalSize() {
        mTotalSize = 0;
        for (Attachment att : attachments.values()) {
            if (att.size != null) {
                mTotalSize += att.size;
            }
        }
    }

    private static Uri toFileUri(Uri srcUri) {
        String path = ContentUriUtil.getPath(LormeRelApplication.getInstance(), srcUri);

        return path == null ? null : Uri.fromFile(new File(path));
    }

    private static boolean isContentUri(Uri uri) {
        return StringUtils.startsWith(uri.toString(), CONTENT_SCHEMA)
                || StringUtils.equals(uri.getScheme(), CONTENT_SCHEMA);
    }

    private int getNextFreeLoaderId() {
        // Post-increment: the first call returns 0, the next 1, and so on.
        return nextLoaderId++;
    }

    private void addAttachmentAndStartLoader(Attachment attachment) {
        // The entry must be stored before the loader starts, because onCreateLoader fetches it
        // from the map by URI.
        attachments.put(attachment.uri, attachment);
        mailComposeAttachementViewController.addAttachmentView(attachment);

        if (attachment.state == Attachment.LoadingState.URI_ONLY) {
            initAttachmentInfoLoader(attachment);
        }
    }

    private void initAttachmentInfoLoader(Attachment attachment) {
        Bundle args = new Bundle();
        args.putParcelable(LOADER_ARG_ATTACHMENT, attachment.uri);
        // initLoader reuses an existing loader with the same id instead of creating a new one.
        loaderManager.initLoader(attachment.loaderId, args, mAttachmentInfoLoaderCallback);
    }

    /**
     * Only checks when the preference enables the limit; otherwise it returns false and leaves the
     * total untouched. When the new total stays within 50 MiB (52,428,800 bytes), it is committed
     * to mTotalSize. Example: a total of 45 MiB plus 6 MiB gives 51 MiB, which is over the limit,
     * so it returns true and the total stays 45 MiB. A null size counts as 0.
     */
    private boolean isExceedAttachmentSizeLimit(Attachment att) {
        boolean exceed = false;

        if (GlobalPreferences.isEnableMailAttachmentsSizeLimit()) {
            long nowSize = mTotalSize;

            if (att.size != null) {
                nowSize += att.size;
            }

            if (nowSize > 50 * 1024 * 1024) {
                exceed = true;
            } else {
                mTotalSize = nowSize;
            }
        }

        return exceed;
    }

    private LoaderManager.LoaderCallbacks<Attachment> mAttachmentInfoLoaderCallback =
            new LoaderManager.LoaderCallbacks<Attachment>() {
                @Override
                public Loader<Attachment> onCreateLoader(int id, Bundle args) {
                    Uri uri = args.getParcelable(LOADER_ARG_ATTACHMENT);
                    // Hands the loader the entry currently stored for the URI.
                    return new AttachmentInfoLoader(activity, attachments.get(uri));
                }

                @Override
                public void onLoadFinished(Loader<Attachment> loader, Attachment attachment) {
                    int loaderId = loader.getId();

                    // Destroying the loader once a result arrives stops LoaderManager from
                    // delivering it again.
                    loaderManager.destroyLoader(loaderId);

                    // Ignores results for attachments removed while their loader was running.
                    if (attachments.containsKey(attachment.uri)) {
                        if (isExceedAttachmentSizeLimit(attachment)) {
                            ToastUtil.toast(R.string.mc_error_exceed_attachments_size_limit);
                            mailComposeAttachementViewController.removeAttachmentView(attachment);
                            attachments.remove(attachment.uri);
                        } else {
                            mailComposeAttachementViewController.updateAttachmentView(attachment);
                            // Replaces the stored entry with the loaded attachment that carries
                            // the metadata.
                            attachments.put(attachment.uri, attachment);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<Attachment> loader) {

                }
            };

}
