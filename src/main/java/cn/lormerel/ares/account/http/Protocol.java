/*
 * Builds and sends the account-related HTTP requests. getUrl turns a Command into a full URL by
 * appending that command's path to the server host. Each request method then fills a parameter
 * map, mostly starting from getParams_d_p, and posts it through postCallback, or through an
 * OkHttpUtils form when a file may be attached. Results come back only through the caller's
 * callback, and instances come from the lazily created getInstance singleton.
 */
package cn.lormerel.ares.account.http;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.contact.netcallback.EntityCallback;
import cn.lormerel.ares.framework.http.BaseProtocol;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.SystemTool;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 账户相关网络请求
 */
public class Protocol extends BaseProtocol {

    public static Protocol instance;

    public static Protocol getInstance(){
        if (instance == null){
            instance = new Protocol();
        }
        return instance;
    }

    public static String getUrl(Command command) {
        return getUrl(command,"");
    }

    /**
     * A command with no case would leave path empty and return just the host; for example,
     * GET_USER_INFO yields the host followed by /user/get_user.
     */
    public static String getUrl(Command command, String params) {
        StringBuilder sb = new StringBuilder(cn.lormerel.ares.framework.http.ServerHost.of("https://api.messaging.example"));
        String path = "";
        switch (command) {
            case GET_USER_INFO:
                path = "/user/get_user";
                break;
            case SET_USER_INFO:
                path = "/user/set_profile";
                break;
            case SET_USER_AVATAR:
                path = "/user/set_avatar";
                break;
            case GET_USER_POINTS:
                path = "/home/my_points";
                break;
            case LOGIN_WORKSPACE:
                path = "/open/verify_eis";
                break;
            case ADD_EMAIL:
                path = "/user/add_mail";
                break;
            case DISSABLE_EMAIL:
                path = "/user/disable_email";
                break;
            case USER_PERMISSION:
                path = "/user/permission";
                break;
        }
        sb.append(path);
        return sb.toString();
    }


    /**
     * Sends the email under the key "email", while the other user calls use "e".
     */
    public void getUserInfo(String email, StringCallback callback) {
        String url = getUrl(Command.GET_USER_INFO);
        Map<String, String> params = getParams_d_p();
        params.put("email", email);
        postCallback(url, params, callback);
    }

    public void setUserInfo(String email, File iconFile, String nikeName, String company, String department, String title, Callback callback) {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = getParams_d_p();
        // Null text fields become empty strings, so every key is always sent.
        params.put("e", email == null ? "" : email);
        params.put("na", nikeName == null ? "" : nikeName);
        params.put("co", company == null ? "" : company);
        params.put("de", department == null ? "" : department);
        params.put("ti", title == null ? "" : title);
        PostFormBuilder build = OkHttpUtils.post();
        // The avatar file is optional; without it, the form carries only the text fields.
        if (iconFile != null) {
            build.addFile("av", iconFile.getName(), iconFile);
        }
        // The same builder carries the optional file part and the text params in one form post.
        RequestCall requestCall = build.url(url).params(params).build();
        requestCall.execute(callback);
    }

    /**
     * Updates only the nickname through the same endpoint as setUserInfo; unlike setUserInfo, null
     * values are passed through unchanged.
     */
    public void setUserName(String email, String nikeName, Callback callback) {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = getParams_d_p();
        params.put("e", email);
        params.put("na", nikeName);
        postCallback(url, params, callback);
    }

    public void setUserAvatar(String email, File iconFile, Callback callback) {
        // Uses the same profile path as setUserInfo and sends only the email plus the file under
        // "av", so iconFile must be non-null because its name is read.
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = getParams_d_p();
        params.put("e", email);
        PostFormBuilder build = OkHttpUtils.post();
        build.addFile("av", iconFile.getName(), iconFile);
        RequestCall requestCall = build.url(url).params(params).build();
        requestCall.execute(callback);
    }

    /**
     * Sends "av" as the given ossKey string instead of a file part.
     */
    public void uploadUserInfo(String email, String ossKey, StringCallback callback) {
        String url = getUrl(Command.SET_USER_INFO);
        Map<String, String> params = getParams_d_p();
        params.put("e", email);
        params.put("av", ossKey);
        postCallback(url, params, callback);
    }

    public void getUserPoints(String email, StringCallback callback) {
        String url = getUrl(Command.GET_USER_POINTS);
        Map<String, String> params = getParams_d_p();
        params.put("e", email);
        postCallback(url, params, callback);
    }

    public void getWorkspackParams(String address, String password, StringCallback callback) {
        String url = getUrl(Command.LOGIN_WORKSPACE);
        // Starts from an empty map rather than getParams_d_p, so the map holds only the address,
        // the password and the locale from MultiLanguageUtil.
        Map<String, String> params = new HashMap<>();
        params.put("a", address);
        params.put("p", password == null ? "" : password);
        params.put("_LOCALE_", MultiLanguageUtil.getLanguageParam());
        postCallback(url, params, callback);
    }

    /**
     * Sends the same request as getWorkspackParams, for callers that use an EntityCallback instead
     * of a StringCallback.
     */
    public void getWorkspaceParams(String address, String password, EntityCallback callback) {
        String url = getUrl(Command.LOGIN_WORKSPACE);
        Map<String, String> params = new HashMap<>();
        params.put("a", address);
        params.put("p", password == null ? "" : password);
        params.put("_LOCALE_", MultiLanguageUtil.getLanguageParam());
        postCallback(url, params, callback);
    }

    public void getUserPermission(String email, EntityCallback callback) {
        String url = getUrl(Command.USER_PERMISSION);
        Map<String, String> params = getParams_d_p();
        params.put("e", email);
        postCallback(url, params, callback);
    }

    public void addEmail(String address, String password, String authCode, boolean isRealPassword, StringCallback callback) {
        String url = getUrl(Command.ADD_EMAIL);
        Map<String, String> params = getParams_d_p();
        params.put("ae", address == null ? "" : address);
        // An auth code takes precedence: when present, "ap" is sent empty and the code goes in
        // "auth_code"; otherwise "ap" holds the password, or an empty string if it is null.
        if (authCode == null) {
            params.put("ap", password == null ? "" : password);
        } else {
            params.put("ap", "");
            params.put("auth_code", authCode);
        }
        params.put("ev", "0");
        // "fk" is added as "1" only when the password is not real and is omitted otherwise; for
        // example, isRealPassword=false adds fk=1.
        if (!isRealPassword) {
            params.put("fk", "1");
        }
        // Adds the channel that SystemTool reports for the application instance.
        params.put("channel", SystemTool.getChannel(LormeRelApplication.getInstance()));
        postCallback(url, params, callback);
    }

    public void disableEmail(String address, StringCallback callback) {
        String url = getUrl(Command.DISSABLE_EMAIL);
        Map<String, String> params = getParams_d_p();
        // A null address is sent as an empty string rather than left out.
        params.put("e", address == null ? "" : address);
        postCallback(url, params, callback);
    }

}
