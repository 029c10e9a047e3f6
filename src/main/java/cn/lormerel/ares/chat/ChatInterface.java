/*
 * Callbacks that chat code uses to reach app-level features: showing contact info, forwarding one
 * or many messages, handling new mail JSON, opening web pages and sending the notice mail.
 * ChatManager implements it by delegating to a registered implementation.
 */
package cn.lormerel.ares.chat;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.model.ChatMessage;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ChatInterface {
    void showContactInfoActivity(String email);

    void forwardMessage(ChatMessage msg);

    void forwardMessage(ArrayList<ChatMessage> msgs);

    void newMailArrived(JSONObject msgJson);

    void showWebViewActivity(String url);

    /**
     * 发送未安装翼虎的通知邮件
     * @param account 账号
     * @param email 联系人
     * @param content 发送内容
     */
    void sendUnusedLormerelMail(final Account account, final String email, final String content);
}
