/*
 * Listener that, on getGroupNoticeSuccess, adds the email of every member of the returned group to
 * the ChatController's localGroupMemberEmails; it overrides no other callback.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;

class ChatController$25 extends ChatControllerCallBack {
	final ChatController chatController;

	ChatController$25(ChatController chatController) {
		this.chatController = chatController;
	}

	public void getGroupNoticeSuccess(ChatAccount account, Group group) {
		for (GroupMember member : group.getMembers()) {
			this.chatController.localGroupMemberEmails.add(member.getEmail());
		}
	}
}
