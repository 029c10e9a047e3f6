/*
 * Turns "mc:" URLs raised by a web page into calls on a host-supplied McBridgeImp and, when the
 * URL names a callback, answers the page by loading a javascript: URL through that same object.
 * isMcFunctionUrl only checks the prefix; executeMcFunction splits the URL, decodes its JSON
 * arguments, dispatches on the function name and builds the reply. Each bridge keeps one
 * McBridgeImp for its whole life, and every outward effect, the reply script included, goes
 * through it.
 */
package cn.lormerel.ui.activity;

import cn.lormerel.LormeRelApplication;

import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class McBridge {
    public static final String CALLBACK_PREFIX = "javascript:window.mc.lormerelBridge.resultForCallback(";
    public static final String CALLBACK_SUFFIX = ");";
    public static final String CALLBACK_TYPE_FAILURE = "fail";
    public static final String CALLBACK_TYPE_SUCCESS = "ok";
    private static final String FUNCTION_AUTH_EXPIRE = "authExpire";
    private static final String FUNCTION_GET_TOKEN = "getToken";
    private static final String FUNCTION_OPEN_CHAT = "openMKChat";
    private static final String FUNCTION_OPEN_SHARE = "openMKShare";
    private static final String FUNCTION_OPEN_URL = "openMKUrl";
    private static final String FUNCTION_ROTATE_WEBVIEW = "rotateWebView";
    private static final String MC_FUNCTION_URL_PREFIX = "mc:";
    private McBridgeImp mImp;

    public interface McBridgeImp {
        void authExpire();

        String getWorkSpaceToken();

        void loadUrl(String url);

        void openChat(String toEmail);

        void openShare(String url, int articleId);

        void openUrl(String url);

        void rotateWindow(int rotate);
    }

    public McBridge(McBridgeImp imp) {
        this.mImp = imp;
    }

    /**
     * Expects at least four colon-separated parts: "mc:getToken:cb1:%7B%7D" gives function
     * getToken, callback cb1 and arguments {} after decoding. StringUtils.split merges adjacent
     * colons, so colons inside the arguments must stay percent-encoded. Too few parts, bad
     * encoding or non-JSON arguments fall to the outer catch and send no reply.
     */
    public void executeMcFunction(String urlString) {
        try {
            String[] originUrlValue = StringUtils.split(urlString, ":");
            String functionName = originUrlValue[1];
            // A callback part that is not a plain dotted identifier is dropped, so nothing from it
            // reaches the reply script and no reply is sent.
            String callbackFunction = isCallbackReference(originUrlValue[2]) ? originUrlValue[2] : null;
            String urlParams = URLDecoder.decode(originUrlValue[3], "utf-8");
            String callbackStatus = "'" + CALLBACK_TYPE_SUCCESS + "'";
            String callbackParams = null;
            JSONObject argJsonObject = new JSONObject(urlParams);
            try {
                // An unknown name keeps -1, does nothing and still replies 'ok' with null params.
                int functionIndex = -1;
                switch (functionName) {
                    case FUNCTION_OPEN_SHARE:
                        functionIndex = 1;
                        break;
                    case FUNCTION_OPEN_CHAT:
                        functionIndex = 2;
                        break;
                    case FUNCTION_OPEN_URL:
                        functionIndex = 0;
                        break;
                    case FUNCTION_AUTH_EXPIRE:
                        functionIndex = 3;
                        break;
                    case FUNCTION_ROTATE_WEBVIEW:
                        functionIndex = 5;
                        break;
                    case FUNCTION_GET_TOKEN:
                        functionIndex = 4;
                        break;
                    default:
                        break;
                }
                switch (functionIndex) {
                    // The three open actions return on success without replying even when a
                    // callback was given; if reading their arguments throws, the catch below still
                    // sends a 'fail' reply.
                    case 0:
                        this.mImp.openUrl(argJsonObject.getString("url"));
                        return;
                    case 1:
                        String shareUrl = argJsonObject.getString("url");
                        this.mImp.openShare(shareUrl, argJsonObject.getInt("id"));
                        return;
                    case 2:
                        String toEmail = argJsonObject.getString("email");
                        this.mImp.openChat(toEmail);
                        return;
                    case 3:
                        authExpire(urlParams);
                        break;
                    case 4:
                        // For the example above the reply is resultForCallback(cb1, 'ok', ["abc"])
                        // when the token is abc.
                        callbackParams = "[" + JSONObject.quote(this.mImp.getWorkSpaceToken()) + "]";
                        break;
                    case 5:
                        this.mImp.rotateWindow(new JSONObject(urlParams).getInt("isRotate"));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                if (callbackFunction != null) {
                    callbackStatus = "'" + CALLBACK_TYPE_FAILURE + "'";
                    // quoted as a JS string literal so the message can't break the script
                    callbackParams = "[" + JSONObject.quote(LormeRelApplication.getRootCauseMessage(e)) + "]";
                }
            }
            // Reached for auth expiry, token, rotation, unknown names and caught failures; a null
            // callbackParams is written as the text null.
            if (callbackFunction != null) {
                loadJsCallback(callbackFunction, callbackStatus, callbackParams);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * optString gives an empty string for a missing reason, which like any value but "0" does
     * nothing; parse errors are swallowed here and never turn the reply into 'fail'.
     */
    private void authExpire(String urlParams) {
        try {
            String reason = new JSONObject(urlParams).optString("reason");
            switch (reason) {
                case "0":
                    this.mImp.authExpire();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Accepts only non-empty names of letters, digits, '_', '$' and '.', such as
     * "window.app.done"; a quote, bracket or space rejects it.
     */
    private static boolean isCallbackReference(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parts are joined unescaped, so the name must already be checked, the status quoted and the
     * params a JSON array or null.
     */
    private void loadJsCallback(String evenName, String callbackStatus, String callbackParams) {
        this.mImp.loadUrl("javascript:window.mc.lormerelBridge.resultForCallback(" + evenName + ", " + callbackStatus + ", " + callbackParams + ");");
    }

    public static boolean isMcFunctionUrl(String url) {
        return StringUtils.startsWith(url, MC_FUNCTION_URL_PREFIX);
    }
}
