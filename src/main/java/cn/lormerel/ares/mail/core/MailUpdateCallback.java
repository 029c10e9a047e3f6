/*
 * Extends the result callback with a task-id update hook and a refresh that carries a value.
 */
package cn.lormerel.ares.mail.core;

public interface MailUpdateCallback<T> extends MailActionCallback<T> {

    void onUpdate(int taskId);

    void onRefresh(T t);
}
