/*
 * Builds form requests for mail-setting, mail removal, login report, SMS, invite and translation
 * calls against one server base. Each method takes a fresh parameter map from getParams_d_p, adds
 * its own fields, and hands the map with a fixed endpoint to postResponse, returning that JSON
 * result. A single shared instance is created lazily under a lock.
 */
package cn.lormerel.ares.mail.http;

import cn.lormerel.ares.framework.http.BaseProtocol;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol extends BaseProtocol {

    /**
     * The endpoint fields below are concatenated when the class initializes, so assigning a new
     * value to BASE_URL later does not change them.
     */
    public static String BASE_URL = cn.lormerel.ares.framework.http.ServerHost.of("https://api.messenger.example");

    private static String MAIL_SETTING_URL = BASE_URL + "/mail/mailsetting";
    private static String ADD_MAIL_URL = BASE_URL + "/user/add_mail";
    private static String DEL_MAIL_URL = BASE_URL + "/user/del_mail";
    private static String LOGIN_REPORT = BASE_URL + "/app/report";
    private static String SEND_SMS = BASE_URL + "/user/send_sms";

    private static String INVITE = BASE_URL + "/user/new_invite";

    private static String TRANSLATE = BASE_URL + "/app/translate";
    private static String TRANSLATE_MULTI = BASE_URL + "/app/translate2";

    private static Protocol instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized Protocol getInstance() {
        if (instance == null) {
            instance = new Protocol();
        }
        return instance;
    }

    private Protocol() {
        super();
    }

    public JSONObject mailSetting(String email) {
        HashMap<String, String> params = getParams_d_p();
        params.put("email", email);
        return postResponse(MAIL_SETTING_URL, params);
    }

    public JSONObject delMail(String email) {
        HashMap<String, String> params = getParams_d_p();
        // The address is sent under the key de, not under email as in mailSetting.
        params.put("de", email);
        return postResponse(DEL_MAIL_URL, params);
    }

    /**
     * StringUtils.trim returns null for null input, so a missing email, info or code reaches the
     * map as null; version is passed untrimmed, and ok is sent as 1 or 0.
     */
    public JSONObject loginReport(String email, boolean ok, String info, String errorCode, String version) {
        HashMap<String, String> params = getParams_d_p();
        params.put("email", StringUtils.trim(email));
        params.put("ok", ok ? "1" : "0");
        params.put("client", "android");
        params.put("info", StringUtils.trim(info));
        params.put("code", StringUtils.trim(errorCode));
        params.put("ver", version);
        return postResponse(LOGIN_REPORT, params);
    }

    public JSONObject sendSms(String email, String no) {
        HashMap<String, String> params = getParams_d_p();
        params.put("e", email);
        // The request type is always 1.
        params.put("type", "1");
        params.put("no", no);
        return postResponse(SEND_SMS, params);
    }

    /**
     * Members are joined with commas and the trailing comma is cut: for a and b, invites grows to
     * "a,b," and is sent as "a,b". With no members, invites is an empty string.
     */
    public JSONObject invite(String accountEmail, String... members) {
        HashMap<String, String> params = getParams_d_p();
        params.put("e", accountEmail);
        //可邀请多人，以逗号分隔
        StringBuffer invites = new StringBuffer();
        for (String member : members) {
            invites.append(member).append(",");
        }
        params.put("invites", invites.length() == 0 ? "" : invites.substring(0, invites.length() - 1));
        return postResponse(INVITE, params);
    }

    public JSONObject translateSingle(String text) {
        HashMap<String, String> params = getParams_d_p();
        params.put("text", text);
        // The target language is always zh-CN.
        params.put("to_lang", "zh-CN");
        return postResponse(TRANSLATE, params);
    }

    /**
     * The texts travel as one JSON array string under list: x and y become ["x","y"], an empty
     * list sends [], and a null list throws in the loop.
     */
    public JSONObject translateMulti(List<String> texts) {
        HashMap<String, String> params = getParams_d_p();
        JSONArray textArray = new JSONArray();
        for (String text : texts) {
            textArray.put(text);
        }
        params.put("list", textArray.toString());
        params.put("to_lang", "zh-CN");
        return postResponse(TRANSLATE_MULTI, params);
    }
}
