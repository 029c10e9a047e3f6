/*
 * Sends a "send mail" event log to the logging server. maSendMailLog posts type, code, message and
 * user id as form params to APP_LOG_URL through one lazily created shared instance.
 */
package cn.lormerel.ares.framework.util;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONObject;

public class SimpleServerLogger {
    private final static String MA_SEND_MAIL = "0001";
    private static SimpleServerLogger sInstance;
    private static String BASE_URL = cn.lormerel.ares.framework.http.ServerHost.of("https://logs.example");

    private static String APP_LOG_URL = BASE_URL + "/admin/app_log";


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SimpleServerLogger getsInstance(){
        if (sInstance == null) {
            sInstance = new SimpleServerLogger();
        }

        return sInstance;
    }

    SimpleServerLogger(){
        // nothing needed
    }

    /**
     * Runs the HTTP request synchronously on the calling thread and blocks until the reply
     * arrives. A null uid or message is sent as an empty string.
     */
    public void maSendMailLog(String uid,String message){
        if (uid==null){
            uid = "";
        }
        if (message == null) {
            message = "";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "android");
        params.put("code", MA_SEND_MAIL);
        params.put("message", message);
        params.put("user_id", uid);

            try {
                Response response = OkHttpUtils.post()
                        .url(APP_LOG_URL)
                        .params(params)
                        .build()
                        .execute();
                // Any network, read or JSON parse failure is printed and swallowed, so callers
                // never get an exception from this method.
                String resultStr = new String(response.body().bytes(),"utf-8");
                JSONObject json = new JSONObject(resultStr);
            } catch (Exception e) {
                e.printStackTrace();
                //nothing needed to do ,just to log
            }
    }
}
