/*
 * Callbacks for a web view's load lifecycle: start with favicon, error with code and failing URL,
 * finish, and progress.
 */
package cn.lormerel.ares.framework.view.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewStateListener {
    void onStartLoading(String url, Bitmap favicon);

    void onError(int errorCode, String description, String failingUrl);

    void onFinishLoaded(WebView view, String loadedUrl);

    void onProgressChanged(WebView view, int progress);
}
