/*
 * Adds a cancel flag and a progress hook to the result callback; the flag does nothing by itself
 * and is only read through isCanceled.
 */
package cn.lormerel.ares.mail.core;

public abstract class MailProgressCallback<T> implements MailActionCallback<T> {
    /**
     * Volatile so that a cancel set on one thread is seen by a task polling on another.
     */
    private volatile boolean mIsCanceled = false;

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void setCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
    }

    public abstract void onProgress(int progress);
}
