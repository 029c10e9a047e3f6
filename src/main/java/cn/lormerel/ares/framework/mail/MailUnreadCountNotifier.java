/*
 * Keeps one process-wide list of unread-count listeners and calls each of them synchronously, on
 * the caller's thread, for every folder count or total count passed in.
 */
package cn.lormerel.ares.framework.mail;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes unread mail counts on to every registered {@link MailUnreadCountAware}.
 */
public class MailUnreadCountNotifier {

    /**
     * Copy-on-write, so a listener may register or release itself inside a callback while the loop
     * keeps running over the snapshot it started with.
     */
    private static final CopyOnWriteArrayList<MailUnreadCountAware> sAwares = new CopyOnWriteArrayList<>();

    public static void regiester(MailUnreadCountAware aware) {
        // addIfAbsent keeps a listener that is added twice from hearing each count twice.
        sAwares.addIfAbsent(aware);
    }

    public static void release(MailUnreadCountAware aware) {
        sAwares.remove(aware);
    }

    public static void notifyFolderUnreadCount(long folderId, int unreadCount) {
        for (MailUnreadCountAware aware : sAwares) {
            aware.folderUnreadCount(folderId, unreadCount);
        }
    }

    public static void notifyTotalUnreadCount(int unreadCount) {
        for (MailUnreadCountAware aware : sAwares) {
            aware.totalUnreadCount(unreadCount);
        }
    }
}
