/*
 * Shared instance that implements ChatInterface by handing every call to the implementation
 * registered with setChatInterface. Chat code can then call ChatManager.getInstance() without
 * knowing the host. Registration must come before any delegating call; until then mChatInterface
 * is null and each method throws NullPointerException.
 */
package cn.lormerel.ares.chat;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.model.ChatMessage;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatManager implements ChatInterface {

    private static ChatManager instance;

    private ChatInterface mChatInterface;

    /**
     * Lazy and unsynchronized creation.
     */
    public static ChatManager getInstance(){
        if(instance == null){
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Despite its name, this returns the same delegate set by setChatInterface, and null until
     * that call.
     */
    public ChatInterface getChatContactInterface() {
        return mChatInterface;
    }

    public void setChatInterface(ChatInterface chatInterface) {
        mChatInterface = chatInterface;
    }

    @Override
    public void showContactInfoActivity(String email) {
        mChatInterface.showContactInfoActivity(email);
    }

    @Override
    public void forwardMessage(ChatMessage msg) {
        mChatInterface.forwardMessage(msg);
    }

    @Override
    public void forwardMessage(ArrayList<ChatMessage> msgs) {
        mChatInterface.forwardMessage(msgs);
    }

    @Override
    public void newMailArrived(JSONObject msgJson) {
        mChatInterface.newMailArrived(msgJson);
    }

    @Override
    public void showWebViewActivity(String url) {
        mChatInterface.showWebViewActivity(url);
    }

    @Override
    public void sendUnusedLormerelMail(Account baseAccount, String receiverId, String unUsedLormerelMailHtml) {
        mChatInterface.sendUnusedLormerelMail(baseAccount,receiverId,unUsedLormerelMailHtml);
    }
}
