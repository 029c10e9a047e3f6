/*
 * Diagnostics for failed requests: it classifies the active connection, lists local addresses,
 * strips a URL to its host and pings that host off the main thread. Every result is written to the
 * log under one tag. getNetworkType reads the connectivity service through the application
 * singleton, so it needs no Context argument.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.lormerel.ares.framework.LormeRelApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network diagnostics written to the log when a request fails.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public enum NetworkType {
        NETWORK_WIFI, NETWORK_4G, NETWORK_3G, NETWORK_2G, NETWORK_UNKNOWN, NETWORK_NO
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) LormeRelApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is handled like no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        // Wi-Fi is checked first; any other non-mobile type, such as Ethernet, becomes
        // NETWORK_UNKNOWN.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        // The mobile subtype sets the generation. Only LTE counts as 4G, and any subtype not
        // listed, such as NR, falls to NETWORK_UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * Logs the addresses of the device's network interfaces after {@code prefix}.
     */
    public static void logOutNetIP(String prefix) {
        StringBuilder sb = new StringBuilder();
        try {
            // A null enumeration or a SocketException ends up in the catch below, so the log line
            // is still written.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Both IPv4 and IPv6 addresses are kept; only loopback ones are skipped.
                    if (!address.isLoopbackAddress()) {
                        sb.append(address.getHostAddress()).append(' ');
                    }
                }
            }
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        Log.i(TAG, prefix + sb);
    }

    /**
     * The host of a URL ("https://mail.a.com:993/x" gives "mail.a.com"); a bare host is returned
     * without port and path.
     */
    public static String getDomain(String url) {
        if (url == null) {
            return null;
        }
        // With a scheme, the Uri parser finds the host; when it finds none, the input comes back
        // unchanged.
        if (url.contains("://")) {
            String host = Uri.parse(url).getHost();
            return host == null ? url : host;
        }
        // Without a scheme, the path is cut off first and then the port: "mail.a.com:993/x"
        // becomes "mail.a.com:993", then "mail.a.com".
        String host = url;
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host;
    }

    /**
     * Resolves the host and tests whether it answers, on a background thread; the result is
     * logged.
     */
    public static void pingHost(final String domain) {
        if (StringUtils.isEmpty(domain)) {
            return;
        }
        // Name lookup and the reachability test block, and Android forbids network calls on the
        // main thread, so they run on their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName(domain);
                    // Waits at most 3000 ms; false can also mean the host ignores the probe.
                    boolean reachable = address.isReachable(3000);
                    Log.i(TAG, "ping " + domain + " (" + address.getHostAddress() + ") reachable: " + reachable);
                } catch (Exception e) {
                    // Unknown hosts and other failures are logged, not thrown.
                    Log.i(TAG, "ping " + domain + " failed: " + e);
                }
            }
        }, "pingHost").start();
    }
}
