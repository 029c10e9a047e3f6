/*
 * Declares one hook that opens a URL from a given Activity.
 */
package cn.lormerel.ares.mail.api;

import android.app.Activity;

public interface ExternalApi {
    void openUrl(Activity activity, String url);
}
