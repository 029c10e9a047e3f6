/*
 * Display name and (encoded) size of one attachment part.
 */
package cn.lormerel.ares.mail.util;

public class AttachmentViewInfo {
    public final String displayName;
    public final long size;

    public AttachmentViewInfo(String displayName, long size) {
        this.displayName = displayName;
        this.size = size;
    }
}
