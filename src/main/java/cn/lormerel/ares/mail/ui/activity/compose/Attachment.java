/*
 * One attachment of the compose screen: its uri (the key), how far its metadata is loaded, the id
 * of the loader that loads it, and the content type, display name, size and local file name once
 * known.
 */
package cn.lormerel.ares.mail.ui.activity.compose;

import android.net.Uri;

public class Attachment {
    private static final String QUOTED_ATTACHMENT_SCHEME = "quoted_attachment";

    public enum LoadingState {
        URI_ONLY,
        METADATA,
        CANCELLED
    }

    public final Uri uri;
    public final LoadingState state;
    public final int loaderId;
    public final String contentType;
    public final String name;
    public final Long size;
    public final String filename;

    public Attachment(Uri uri, LoadingState state, int loaderId, String contentType, String name, Long size,
                      String filename) {
        this.uri = uri;
        this.state = state;
        this.loaderId = loaderId;
        this.contentType = contentType;
        this.name = name;
        this.size = size;
        this.filename = filename;
    }

    public static Attachment createAttachment(Uri uri, int loaderId, String contentType) {
        return new Attachment(uri, LoadingState.URI_ONLY, loaderId, contentType, null, null, null);
    }

    /** True for an attachment carried over from the quoted mail ("quoted_attachment://id"). */
    public boolean isQuotedAttachment() {
        return uri != null && QUOTED_ATTACHMENT_SCHEME.equals(uri.getScheme());
    }

    public Attachment deriveWithMetadataLoaded(String usableContentType, String name, long size) {
        return new Attachment(uri, LoadingState.METADATA, loaderId, usableContentType, name, size, filename);
    }
}
