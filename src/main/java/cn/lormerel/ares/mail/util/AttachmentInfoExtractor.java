/*
 * Derives the display name and size of a MIME attachment part from its headers: the file name from
 * Content-Disposition "filename" or Content-Type "name", the size from the Content-Disposition
 * "size" parameter (the size the server reports), else from the loaded body.
 */
package cn.lormerel.ares.mail.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.SizeAware;

public class AttachmentInfoExtractor {
    private static final String DEFAULT_NAME = "noname";

    /**
     * Created on the first getInstance call and then shared for the life of the process.
     */
    private static AttachmentInfoExtractor sInstance;

    private final Context mContext;

    private AttachmentInfoExtractor(Context context) {
        this.mContext = context;
    }

    public static synchronized AttachmentInfoExtractor getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the shared instance holds no screen.
            sInstance = new AttachmentInfoExtractor(context.getApplicationContext());
        }
        return sInstance;
    }

    public AttachmentViewInfo extractAttachmentInfoForDatabase(Part part) {
        String disposition = part.getDisposition();
        String contentType = part.getContentType();

        // The Content-Disposition filename comes first; the Content-Type name is used only when
        // that is missing or empty.
        String name = MimeUtility.getHeaderParameter(disposition, "filename");
        if (name == null || name.length() == 0) {
            name = MimeUtility.getHeaderParameter(contentType, "name");
        }
        if (name == null || name.length() == 0) {
            // With no name at all, the part's MIME type picks an extension, e.g. image/png gives
            // "noname.png"; an unknown type gives just "noname". Only names from a header are
            // decoded.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(part.getMimeType());
            name = extension == null ? DEFAULT_NAME : DEFAULT_NAME + "." + extension;
        } else {
            name = MimeUtility.unfoldAndDecode(name);
        }

        long size = -1;
        // A missing or non-numeric size parameter leaves -1.
        String sizeParam = MimeUtility.getHeaderParameter(disposition, "size");
        if (sizeParam != null) {
            try {
                size = Long.parseLong(sizeParam.trim());
            } catch (NumberFormatException e) {
                size = -1;
            }
        }
        // A missing, unparsable or negative size falls back to the body's own size when the body
        // is SizeAware, else 0.
        if (size < 0) {
            Body body = part.getBody();
            size = body instanceof SizeAware ? ((SizeAware) body).getSize() : 0;
        }
        return new AttachmentViewInfo(name, size);
    }
}
