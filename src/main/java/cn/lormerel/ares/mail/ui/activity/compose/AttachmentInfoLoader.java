/*
 * Loads the display name, size and content type of a compose attachment from its uri (file or
 * content provider) in the background; the result keeps the attachment's uri and loader id.
 */
package cn.lormerel.ares.mail.ui.activity.compose;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.melletix.k9.mail.internet.MimeUtility;

import java.io.File;

public class AttachmentInfoLoader extends AsyncTaskLoader<Attachment> {
    private final Attachment sourceAttachment;
    /**
     * Result of the last background load; onStartLoading hands it out again instead of querying
     * the uri a second time.
     */
    private Attachment cachedResultAttachment;

    public AttachmentInfoLoader(Context context, Attachment attachment) {
        super(context);
        this.sourceAttachment = attachment;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, and a new load runs only when none exists yet or a
        // content change was flagged, so a restarted screen reuses the previous result.
        if (cachedResultAttachment != null) {
            deliverResult(cachedResultAttachment);
        }
        if (takeContentChanged() || cachedResultAttachment == null) {
            forceLoad();
        }
    }

    @Override
    public Attachment loadInBackground() {
        Uri uri = sourceAttachment.uri;
        String name = null;
        // -1 marks an unknown size and stays so when the provider returns no row or a null SIZE
        // column.
        long size = -1;
        // A file uri is read from the file system directly; every other scheme goes to the content
        // resolver for the OpenableColumns metadata.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            name = file.getName();
            size = file.length();
        } else {
            Cursor metadataCursor = getContext().getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (metadataCursor != null) {
                try {
                    if (metadataCursor.moveToFirst()) {
                        // Indexes 0 and 1 follow the projection's order: the display name, then
                        // the size.
                        name = metadataCursor.getString(0);
                        size = metadataCursor.isNull(1) ? -1 : metadataCursor.getLong(1);
                    }
                } finally {
                    metadataCursor.close();
                }
            }
        }
        if (name == null) {
            // Fallback name from the uri's last path segment, e.g. ".../docs/report.pdf" gives
            // "report.pdf".
            name = uri.getLastPathSegment();
        }
        // The type set on the attachment wins, then the resolver's type, and only when that is
        // still null or the generic default type is it guessed from the name's extension.
        String contentType = sourceAttachment.contentType;
        if (contentType == null) {
            contentType = getContext().getContentResolver().getType(uri);
        }
        if (contentType == null || contentType.equals(MimeUtility.DEFAULT_ATTACHMENT_MIME_TYPE)) {
            contentType = MimeUtility.getMimeTypeByExtension(name);
        }
        cachedResultAttachment = sourceAttachment.deriveWithMetadataLoaded(contentType, name, size);
        return cachedResultAttachment;
    }
}
