/*
 * Declares a validate check and exec action for JavaScript alerts.
 */
package cn.lormerel.ares.framework.view.webview;

import android.webkit.JsResult;

public interface JsAlertIntercepter {
    boolean validate(String url, String message, JsResult result);

    void exec(String url, String message, JsResult result);
}
