/*
 * Receives a clicked emoticon, its action code, and a flag marking the delete button.
 */
package cn.lormerel.chat.keyboard.interfaces;

public interface EmoticonClickListener<T> {

    void onEmoticonClick(T bean, int actionType, boolean isDelBtn);
}
