/*
 * Tracks conversation creation with a start signal, then success with the Conversation or a bare
 * failure.
 */
package cn.lormerel.ares.chat.callback;

import cn.lormerel.ares.chat.model.Conversation;

public interface CreateChattingCallback {

    void createChattingStart();

    void createChattingSuccess(Conversation conversation);

    void createChattingFailed();
}
