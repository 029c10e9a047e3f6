package cn.lormerel.ares.framework.http;

/**
 * Where the product's own servers are reached. Without the system property "lormerel.server" every
 * URL stays as the code gives it; with it (for example "http://127.0.0.1:8080"), the scheme, host
 * and port of each given URL are replaced by that value and the path is kept, so runs and tests
 * can point all API hosts and the object storage endpoint at one machine.
 */
public class ServerHost {

    public static final String PROPERTY = "lormerel.server";

    /** The chat broker's "host:port" is replaced in the same way by the system property "lormerel.broker". */
    public static final String BROKER_PROPERTY = "lormerel.broker";

    public static String broker(String hostAndPort) {
        String broker = System.getProperty(BROKER_PROPERTY);
        return broker == null || broker.length() == 0 ? hostAndPort : broker;
    }

    public static String of(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
