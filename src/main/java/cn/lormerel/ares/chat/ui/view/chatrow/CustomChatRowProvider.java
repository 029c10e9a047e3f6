/*
 * Lets an adapter add extra row kinds: how many custom types there are, which type a message uses,
 * and the row to build for a message at a position.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.widget.BaseAdapter;

import cn.lormerel.ares.chat.model.ChatMessage;

public interface CustomChatRowProvider {

	public int getCustomChatRowTypeCount();


	public int getCustomChatRowType(ChatMessage message);


	public BaseChatRow getCustomChatRow(ChatMessage message, int position, BaseAdapter adapter);
	 
}
