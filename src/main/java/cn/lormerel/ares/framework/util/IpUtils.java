/*
 * Resolves IPv4 address strings: one for the device's own interfaces, one for a host name via DNS
 * lookup. Both return null when nothing suitable is found.
 */
package cn.lormerel.ares.framework.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class IpUtils {
    public static String getHostIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                Enumeration<InetAddress> ipAddr = intf.getInetAddresses();
                while (ipAddr.hasMoreElements()) {
                    InetAddress inetAddress = ipAddr.nextElement();
                    // Interfaces and addresses are scanned in enumeration order. The first
                    // non-loopback IPv4 address wins, so with several networks the result depends
                    // on that order.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {

        } catch (Exception e) {

        }
        // Reached when no such address exists or the scan throws, since both catches swallow the
        // error.
        return null;
    }

    public static String getOAHostName2ip(String hostname) {

        String ip = null;
        InetAddress[] arr = null;
        try {
            arr = InetAddress.getAllByName(hostname);
            // The loop keeps overwriting ip, so with several IPv4 records the last one is
            // returned. IPv6 records are skipped.
            for (InetAddress addr : arr) {
                if (addr instanceof Inet4Address) {
                    ip = addr.getHostAddress();
                } else if (addr instanceof Inet6Address) {
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }
}
