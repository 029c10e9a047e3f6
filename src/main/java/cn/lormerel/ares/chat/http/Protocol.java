package cn.lormerel.ares.chat.http;

import android.content.Context;

import cn.lormerel.ares.framework.http.BaseProtocol;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

/**
 * Notice-board requests of the chat module (get_notice, read_notice, unread_notice). Each sends the
 * device credentials d/p and the account email e.
 */
public class Protocol extends BaseProtocol {

    private static Protocol instance;

    public static synchronized Protocol getInstance(Context context) {
        if (instance == null) {
            instance = new Protocol();
        }
        return instance;
    }

    /**
     * skip is the number of notices the caller already has; the server returns the next page.
     */
    public void getNoticeList(String email, int skip, StringCallback callback) {
        Map<String, String> params = getParams_e_d_p(email);
        params.put("skip", String.valueOf(skip));
        postCallback(HttpUrlUtil.getUrl(Command.GET_NOTICE_LIST), params, callback);
    }

    /**
     * noticeId is one notice's _id, or "*" to mark every notice read.
     */
    public void readNotice(String email, String noticeId, StringCallback callback) {
        Map<String, String> params = getParams_e_d_p(email);
        params.put("id", noticeId);
        postCallback(HttpUrlUtil.getUrl(Command.READ_NOTICE), params, callback);
    }

    public void unreadNotice(String email, StringCallback callback) {
        postCallback(HttpUrlUtil.getUrl(Command.UNREAD_NOTICE_COUNT), getParams_e_d_p(email), callback);
    }
}
