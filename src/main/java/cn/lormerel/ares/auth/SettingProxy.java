package cn.lormerel.ares.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.util.Log;
import android.webkit.WebView;

/**
 * 设置/还原 WebView 的 HTTP 代理：写入系统代理属性，再向应用内的接收者广播代理变更。
 */
public class SettingProxy {
    private static final String TAG = "SettingProxy";

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    public static void setProxy(WebView webView, String host, int port, String appClassName) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        notifyProxyChanged(webView, appClassName);
    }

    public static void revertBackProxy(WebView webView, String appClassName) {
        for (String key : PROXY_KEYS) {
            System.clearProperty(key);
        }
        notifyProxyChanged(webView, appClassName);
    }

    private static void notifyProxyChanged(WebView webView, String appClassName) {
        Context appContext = webView.getContext().getApplicationContext();
        if (appContext == null) {
            return;
        }
        Log.i(TAG, "proxy changed for " + appClassName);
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }
}
