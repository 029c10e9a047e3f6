/*
 * Declares a validate check and exec action for a loading URI.
 */
package cn.lormerel.ares.framework.view.webview;

import android.net.Uri;

public interface LoadingInterceptor {
    boolean validate(Uri uri);

    void exec(Uri uri);
}
