/*
 * Checked exception for LormeRel errors that can carry a permanent-failure flag. Callers can use
 * the flag to tell errors that cannot succeed until their cause is fixed from errors that might
 * pass on a later try.
 */
package cn.lormerel.ares.framework;

/**
 * Generic Exception class for LormeRel-related errors.
 */

public class LormeRelException extends Exception {

    /**
     * Stays false for the two constructors that take no perm argument.
     */
    private boolean permanentFailure = false;

    public LormeRelException(String message) {
        super(message);
    }

    public LormeRelException(String message, Throwable throwable){
        super(message, throwable);
    }

    /**
     * Constructor allowing specification of an error being permanent or not.
     * If this error is permanent, there is no way how this operation will succeed until the
     * underlying cause is fixed.
     *
     * @param message Error message
     * @param perm {@code true} if this is a permanent error.
     */
    public LormeRelException(String message, boolean perm) {
        super(message);
        this.permanentFailure = perm;
    }

    public LormeRelException(String message, boolean perm, Throwable throwable) {
        super(message, throwable);
        this.permanentFailure = perm;
    }

    /**
     * Returns whether this error is a permanent error until the underlying cause is fixed.
     *
     * @return {@code true}, if this is permanent error.
     */
    public boolean isPermanentFailure() {
        return permanentFailure;
    }

}
