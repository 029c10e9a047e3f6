/*
 * Declares a validate check and exec action for JavaScript prompts, which also receive the
 * prompt's default value.
 */
package cn.lormerel.ares.framework.view.webview;

import android.webkit.JsPromptResult;

public interface JsPromptInterceptor {
    boolean validate(String url, String message, String defaultValue, JsPromptResult result);

    void exec(String url, String message, String defaultValue, JsPromptResult result);
}
