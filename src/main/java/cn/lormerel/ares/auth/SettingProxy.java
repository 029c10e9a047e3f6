package cn.lormerel.ares.auth;

import android.content.BroadcastReceiver;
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
import java.lang.reflect.Field;
import java.util.Map;
 * Points a WebView's network stack at an HTTP proxy and back. The proxy is set in the system
 * properties the network stack reads, then the proxy-change receivers the WebView registered in
 * the application's loaded package are told, found by reflection from the named application class.
    private static final String TAG = SettingProxy.class.getSimpleName();
    public static boolean setProxy(WebView webView, String host, int port, String applicationClassName) {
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
        return notifyProxyChanged(webView, applicationClassName);
    public static boolean revertBackProxy(WebView webView, String applicationClassName) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        return notifyProxyChanged(webView, applicationClassName);
    /**
     * Calls onReceive of every registered receiver whose class is a proxy-change listener.
     * Returns false when the application class or its loaded package cannot be reached.
     */
    private static boolean notifyProxyChanged(WebView webView, String applicationClassName) {
        try {
            Class<?> applicationClass = Class.forName(applicationClassName);
            Field loadedApkField = applicationClass.getField("mLoadedApk");
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) receiverMap).keySet()) {
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(appContext, new Intent(Proxy.PROXY_CHANGE_ACTION));
                    }
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "proxy change not delivered to " + applicationClassName, e);
            return false;
    }
}
