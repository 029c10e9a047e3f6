package cn.lormerel.ares.framework.mail;

/**
 * What the app shell may ask of the mail module without depending on it.
 */
public abstract class BaseMailManager {

    /**
     * Answer of {@link #getSendFailMailCount}.
     */
    public interface GetSendFailMailCountCallback {
        void onGetSendFailMailCount(int count);
    }

    private static BaseMailManager sInstance;

    public static void setInstance(BaseMailManager instance) {
        sInstance = instance;
    }

    public static BaseMailManager getInstance() {
        return sInstance;
    }

    /**
     * Counts the mails of {@code accountEmail} that failed to send.
     */
    public abstract void getSendFailMailCount(String accountEmail, GetSendFailMailCountCallback callback);

    /**
     * Shows the outbox.
     */
    public abstract void switchToOutbox();
}
