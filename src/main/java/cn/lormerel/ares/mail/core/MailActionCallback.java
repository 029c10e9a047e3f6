/*
 * Generic result callback: onSuccess delivers a value, onFailure a message and exception text.
 */
package cn.lormerel.ares.mail.core;

public interface MailActionCallback<T> {
    void onSuccess(T t);

    void onFailure(String message, String exception);
}
