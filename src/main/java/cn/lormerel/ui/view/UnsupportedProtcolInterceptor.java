/*
 * Decides which URIs a web view should leave to other apps, and opens them with an ACTION_VIEW
 * intent. validate judges a URI only by its scheme. exec starts the matching activity, or shows a
 * toast when none exists.
 */
package cn.lormerel.ui.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.lormerel.R;
import cn.lormerel.ares.framework.view.webview.LoadingInterceptor;

/**
 * Hands links the web view cannot load itself (tel:, mailto:, sms:, market:, app schemes) to the
 * system instead.
 */
public class UnsupportedProtcolInterceptor implements LoadingInterceptor {
    private final Activity mActivity;

    public UnsupportedProtcolInterceptor(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean validate(Uri uri) {
        String scheme = uri.getScheme();
        // The comparison ignores case, so "TEL:123" and "mailto:x" pass, while "HTTPS:" links and
        // URIs with no scheme are left to the web view.
        return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                && !"file".equalsIgnoreCase(scheme) && !"about".equalsIgnoreCase(scheme)
                && !"javascript".equalsIgnoreCase(scheme) && !"data".equalsIgnoreCase(scheme);
    }

    @Override
    public void exec(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(mActivity, R.string.error_app_not_found, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
