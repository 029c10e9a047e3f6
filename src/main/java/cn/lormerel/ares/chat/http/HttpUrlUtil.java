/*
 * Turns a Command into a full request URL string: a base taken from ServerHost.of for a fixed
 * host, then the path mapped to that command, then a caller-given suffix. Both public getUrl
 * overloads end in getLormeRel_Url, and the one-argument form passes an empty suffix. No state is
 * kept, so calls are independent and can come in any order.
 */
package cn.lormerel.ares.chat.http;

/**
 * 描述：请求的 Url 工具类
 */

public class HttpUrlUtil {

    /**
     * Use this when the command path alone is the whole endpoint; it is the same as passing an
     * empty subAddress, so nothing follows the mapped path.
     */
    public static String getUrl(Command command) {
       return getUrl(command,"");
    }

    /**
     * subAddress is appended verbatim with no separator added, so the caller must include any
     * leading slash or query mark. For example, GROUP_INFO with "/7" yields the base, then
     * "/chat/group/7". A null subAddress becomes the text "null" through StringBuilder.append.
     */
    public static String getUrl(Command command,String subAddress) {
        return getLormeRel_Url(command,subAddress);
    }

    /**
     * Returns the base URL followed by the path for the command and then subAddress. For example,
     * USER_AUTH gives the base URL plus "/user/auth". The switch has no default branch, so a command
     * without a case leaves appendUrl empty and the base URL followed by subAddress is returned.
     */
    private static String getLormeRel_Url(Command command, String subAddress) {
        // The base comes from ServerHost.of on every call rather than being cached, so whatever
        // that method returns at call time is used.
        StringBuilder httpUrl = new StringBuilder(cn.lormerel.ares.framework.http.ServerHost.of("https://api.messenger.example"));
        String appendUrl = "";
        // Switching on a null command throws NullPointerException before any path is chosen. Each
        // case sets only the path fragment; the base and the suffix are joined after the switch.
        switch (command) {
            case USER_AUTH:
                appendUrl = "/user/auth";
                break;
            case USER_EMAILS:
                appendUrl = "/user/emails";
                break;
            case UPLOAD_FILE:
                appendUrl = "/chat/upload";
                break;
            case SEND_LOGIN_FAILED_INFO:
                appendUrl = "/app/report";
                break;
            case USER_LOGIN:
                // Mappings do not follow the constant names: USER_LOGIN goes to a mail path, and
                // GET_USER_INFO and SYNC_USERINFO reach different user endpoints. Check the path
                // string, not the name, when changing a case.
                appendUrl = "/mail/validate";
                break;
            case SYNC_USERINFO:
                appendUrl = "/user/get_user";
                break;
            case SYNC_GROUP_LIST:
                appendUrl = "/chat/groups";
                break;
            case JOIN_GROUP:
                appendUrl = "/chat/join_group";
                break;
            case OFF_LINE_MAIL:
                appendUrl = "/chat/userim";
                break;
            case CREATE_GROUP:
                appendUrl = "/chat/create_group";
                break;
            case GROUP_INFO:
                appendUrl = "/chat/group";
                break;
            case DELETE_GROUP:
                appendUrl = "/chat/delete_group";
                break;
            case LEAVE_GROUP:
                appendUrl = "/chat/leave_group";
                break;
            case REMOVE_MEMBER:
                appendUrl = "/chat/remove_member";
                break;
            case ADD_MEMBER:
                appendUrl = "/chat/add_member";
                break;
            case CHANGE_GROUP_NAME:
                appendUrl = "/chat/rename_group";
                break;
            case SEND_INVITE_EMAIL:
                appendUrl = "/chat/invite";
                break;
            case UPDATE_CLIENT:
                appendUrl = "/user/update_client";
                break;
            case USER_OA_MAIL:
                appendUrl = "/user/oa_mail";
                break;
            case GET_SYSTEM_TIME:
                appendUrl = "/app/sys_time";
                break;
            case GET_REMOTE_CHAT_LIST:
                appendUrl = "/chat/new_get_chats";
                break;
            case GET_INVITATIONS_LIST:
                appendUrl = "/user/invitations";
                break;
            case SEARCH_REMOTE_CHAT_MESSAGE:
                appendUrl = "/chat/fetch_chat_log";
                break;
            case SET_CONVERSATION_STICKET:
                appendUrl = "/chat/set_top";
                break;
            case SET_CONVERSATION_DELETE:
                appendUrl = "/chat/delete_chat";
                break;
            case GET_EAMIL_STATE:
                appendUrl = "/user/get_mail_state";
                break;
            case GET_ALL_EAMILS_STATE:
                appendUrl = "/user/get_mails_state";
                break;
            case CHAT_MSG_RECALL:
                appendUrl = "/chat/chat_recall";
                break;
            case GET_USER_INFO:
                appendUrl = "/user/new_get_user";
                break;
            case RESEDN_AUTH:
                appendUrl = "/user/resend_auth";
                break;
            case TRANSFER_GROUP:
                appendUrl = "/chat/transfer_group";
                break;
            case GROUP_BANNED_LIST:
                appendUrl = "/chat/group_banned_list";
                break;
            case GROUP_BAN:
                appendUrl = "/chat/group_ban";
                break;
            case GROUP_SETTING:
                appendUrl = "/chat/group_setting";
                break;
            case GET_NOTICE_LIST:
                appendUrl = "/chat/get_notice";
                break;
            case READ_NOTICE:
                appendUrl = "/chat/read_notice";
                break;
            case UNREAD_NOTICE_COUNT:
                appendUrl = "/chat/unread_notice";
                break;
            case UPDATE_ADMIN:
                appendUrl = "/chat/update_admin";
                break;
            case GET_CHAT_MESSAGE:
                appendUrl = "/chat/get_message";
                break;
            case CREATE_CHAT_HISTORY:
                appendUrl = "/chat/create_history";
                break;
            case GET_CHAT_HISTORY:
                appendUrl = "/chat/get_history";
                break;
        }
        // The order is fixed as base, command path, subAddress. For example, USER_AUTH with
        // "?id=3" gives the base followed by "/user/auth?id=3".
        return httpUrl.append(appendUrl).append(subAddress).toString();
    }

}
