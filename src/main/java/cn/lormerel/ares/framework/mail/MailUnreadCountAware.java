package cn.lormerel.ares.framework.mail;

/**
 * Told when unread mail counts change.
 */
public interface MailUnreadCountAware {
    void folderUnreadCount(long folderId, int unreadCount);

    void totalUnreadCount(int unreadCount);
}
