/*
 * Builds the HTML body of an email that relays a list of chat messages from one account. The body
 * is three templates joined in order: a fixed header, a list block holding the sender title and
 * one formatted item per message, and a footer holding the recipient address. The sender title is
 * the account's nickname, or its email prefix when the nickname is null, and it is HTML-escaped
 * once and reused for every item. Nothing is built for a null or empty message list, and the
 * method then returns null.
 */
package cn.lormerel.ares.chat;

import android.content.Context;
import android.text.TextUtils;

import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.util.StringUtils;

import java.util.List;

/**
 * All members are static, and each template is a positional format string whose %1$s, %2$s and
 * %3$s placeholders are filled by String.format in the order given in its comment.
 */
public class MailHelper {

    /**
     * One chat line: (1) sender name (2) send time (3) message content
     */
    public static final String itemRawHtml = "<p style= \"color:#666; line-height:24px; height:24px; text-align:left; padding:5px 0; margin:0; font-size:14px; font-family:'Microsoft Yahei',Arial;\"><a "
            + "href=\"#\" " + "style=\"color:#23bafa; text-decoration:none;\"> %1$s " + "</a>&nbsp; %2$s </p>"
            + " <div style=\"position: relative; background-color: rgb(35, 186, 250); border: 4px solid rgb(35, 186, 250); display: inline-block; border-radius: 8px;\">"
            + " <p style=\"margin:0; padding:0 10px; font-size:14px; color:#fff; font-family:Arial,'Microsoft" + " Yahei'; line-height:24px;\"> %3$s </p></div>";

    /**
     * Mail header with logo, no parameters
     */
    public static final String unUsedLormerelMailHtml = "<div style=\"max-width:648px; border:1px solid #e6e6e6;"
            + " border-top:0 none; background-color:#fff; margin:0 auto;\"><img"
            + " alt=\"----\" src=\"http://files.vendor.example/mail_top_line.png\" align=\"top\" border=\"0\"" +
            " height=\"6\" width=\"100%\" />\n"
            + "<div style=\"clear:both; overflow:hidden; margin:0 39px; padding:20px 0 15px 0;\"> <a "
            + "href=\"http://www.vendor.example\" target=\"_blank\"><img alt=\"Lormerel log\" "
            + "src=\"http://www.vendor.example/skin/images/logo.png\" style=\"float:right;\" border=\"0\" /></a></div><div style=\"padding:0 39px;\">\n";

    /**
     * Message list block: (1) sender name (2) chat lines
     */
    public static final String unUsedLormerelMailListContent = "<div style=\n"
            + "                    \"padding:0; line-height:24px; font-family:'Microsoft Yahei',Arial; font-size:14px; " +
            "text-align:left;margin-bottom: 30px;\">\n" + "                    <p style=\n"
            + "                    \"margin:0; font-size:16px; color:#4c4c4c; margin-bottom:10px;\">来自\n"
            + "                     \" %1$s\" 的消息</p>\n" + "                       %2$s "
            + "                </div>\n";

    /**
     * Mail footer with download hint: (1) receiver email
     */
    public static final String unUsedLormerelMailHtml2 = "<div style=\"border-top:1px solid #f0f0f0; " +
            "clear:both; " + "overflow:hidden;padding:10px 0;\"></div> <div style=\"clear:both; overflow:hidden;" +
            "\"><div " + "style=\"text-align:center;\"><p style=\"color: gray;font-size:16px;font-family:'Microsoft " +
            "Yahei',Arial; padding:15px 0; margin: 0;\">赶紧扫码下载邮洽与ta对话</p>\n"
            + "                        <img alt=\"QR\" src=\"http://www.vendor.example/skin/testing/ewm.jpg\" " +
            "style=\"width:120px;height:120px;\" /><br />\n"
            + "                        <a href=\"http://vendor.example\" target=\"_blank\" " +
            "style=\"display:block;margin:20px auto 30px;background-color:#4f99ee;border-radius:4px;color:#fff;" +
            "height:35px;font-size:15px;line-height:35px;text-align:center;text-decoration: none;cursor:pointer;max-width:140px;\">\n"
            + "                            打开邮洽查看</a><p style=\"color: gray;font-size:10px;font-family:'Microsoft " +
            "Yahei',Arial; padding:10px 0; margin: 0;\">若已安装邮洽，请登录  \" %1$s" + "\"，在消息列表查看" + "<br />有问题请联系邮洽小助手</p></div>\n"
            + "</div>\n" + "</div>\n" + "</div>\n";

    /**
     * The account must be non-null, because it is dereferenced before any check. A null or empty
     * messageList leaves content null, so the method returns null and not a partial email.
     */
    public static String createUnUsedLormerelMailHtml(Context context, List<ChatMessage> messageList,ChatAccount account, String mailTo) {
        String title = null;
        // Only a null nickname falls back to the email prefix; an empty nickname is kept as the
        // title.
        if (account.getNickName() == null) {
            title = StringUtils.getEmailPrefix(account.getEmail());
        } else {
            title = account.getNickName();
        }
        // The escaped title goes both into every chat item and into the list block heading. A null
        // title stays null, and String.format then prints it as "null".
        title = escapeHtml(title);

        String content = null;
        if (messageList != null && messageList.size() > 0) {
            String chatItem;
            for (ChatMessage message : messageList) {
                // content starts as null, so the first item is assigned and later items are
                // appended in list order. For example, messages A, B and C give
                // item(A)+item(B)+item(C).
                if (content != null) {
                    chatItem = creataChatItem(context, message, title);
                    content = content + chatItem;
                } else {
                    content = creataChatItem(context, message, title);
                }
            }
        }

        // For two messages the result is header + listBlock(title, item1+item2) + footer(escaped
        // mailTo). The header takes no arguments and is joined without formatting. Titles and
        // items are passed as arguments, so a % sign inside them is not read as a format
        // specifier.
        return content != null ? unUsedLormerelMailHtml + String.format(unUsedLormerelMailListContent, title, content) + String.format(unUsedLormerelMailHtml2, escapeHtml(mailTo)) : content;
    }

    /**
     * TextUtils.htmlEncode replaces characters such as <, >, & and quotes with entities, and a
     * null input is returned as null.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Fills itemRawHtml with the shared title, the message time formatted by TimeUtils, and a body
     * chosen by message type.
     */
    private static String creataChatItem(Context context, ChatMessage message, String title) {
        String content = "";
        // A null message type makes this enum switch throw NullPointerException.
        switch (message.getMessageType()) {
            case TEXT:
                // Only TEXT messages insert their own content, and that content is escaped. The
                // other branches insert a localized resource string in place of the media or
                // notice payload.
                content = escapeHtml(message.getMessageContent());
                break;
            case IMAGE:
                content = context.getString(R.string.msg_img);
                break;
            case SOUND:
                content = context.getString(R.string.msg_voice);
                break;
            case FILE:
                content = context.getString(R.string.msg_att);
                break;
            case LOCATION:
                content = context.getString(R.string.msg_location);
                break;
            case NOTICE:
                content = context.getString(R.string.msg_notice);
                break;
            // Unlisted types keep the empty string, so their line shows only the sender name and
            // time above an empty bubble.
            default:
                break;
        }
        return String.format(itemRawHtml, title, TimeUtils.getDateTimeString(message.getTime()), content);
    }
}
