/*
 * Opens the ChatLocalStore for one account and runs three round trips through it. Conversations
 * with different stick and delete states are listed back in order. Three timed messages are saved
 * and the latest two read back. A group's members are saved and filtered for admins and for those
 * not invited. The factory at the end builds single-chat conversations with a fixed stick time.
 */
package cn.lormerel.ares.chat.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account's chat store: the conversation list, the latest messages of a chat, and group admins and invitees. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatLocalStoreTest {

    @Test
    public void savesAndListsConversationsMessagesAndMembers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store instance is chosen by the ChatAccount wrapping this account.
        ChatLocalStore store = ChatLocalStore.getInstance(new ChatAccount(app, new Account(app, "me@example.com")), app);

        store.saveOrUpdateChatConversation(conversation("bob@example.com", false, ChatStateEnum.NORMAL));
        store.saveOrUpdateChatConversation(conversation("ann@example.com", true, ChatStateEnum.NORMAL));
        store.saveOrUpdateChatConversation(conversation("cat@example.com", false, ChatStateEnum.DELETE));
        List<String> peers = new ArrayList<>();
        for (Conversation conversation : store.listLocalConversation(false)) {
            peers.add(conversation.getPeerId());
        }
        // Deleted conversations are left out; a sticked one comes first.
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), peers);

        // Times of 1000, 2000 and 3000 ms give the messages a strict order.
        for (int i = 1; i <= 3; i++) {
            ChatMessage message = new ChatMessage();
            message.setMsgId("m" + i);
            message.setConversationId("bob@example.com");
            message.setMessageType(ChatMessageTypeEnum.TEXT);
            message.setMessageContent("text " + i);
            message.setTime(i * 1000L);
            store.saveOrUpdateChatMessage(message);
        }
        // Asking for 2 of 3 drops the oldest, text 1, and the two returned come oldest first: text
        // 2, then text 3.
        List<ChatMessage> latest = store.listLocalChatMessage("bob@example.com", 2);
        assertEquals("text 2", latest.get(0).getMessageContent());
        assertEquals("text 3", latest.get(1).getMessageContent());

        GroupMember admin = new GroupMember();
        admin.setEmail("adm@example.com");
        admin.setAdmin(true);
        GroupMember invited = new GroupMember();
        invited.setEmail("new@example.com");
        invited.setInvite(true);
        // One member has only the admin flag and the other only the invite flag, so each filter
        // below keeps exactly one.
        store.saveOrUpdateGroupMembers("g42", Arrays.asList(admin, invited));
        assertEquals(Arrays.asList("adm@example.com"), store.listGroupAdminEmail("g42"));
        assertEquals(1, store.listGroupMembersNotInvite("g42").size());
    }

    private static Conversation conversation(String peerId, boolean sticked, ChatStateEnum deleteState) {
        Conversation conversation = new Conversation();
        conversation.setPeerId(peerId);
        conversation.setChatType(ChatTypeEnum.CHAT_SINGLE);
        conversation.setSticked(sticked);
        // Only the sticked conversation gets a nonzero stick time, 5000; the others get 0.
        conversation.setStickedTime(sticked ? 5000L : 0L);
        conversation.setDeleteState(deleteState);
        return conversation;
    }
}
