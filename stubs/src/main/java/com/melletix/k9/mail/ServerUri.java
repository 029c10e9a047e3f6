// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Server settings as a URI: "<scheme>[+tls+|+ssl+]://<AUTHTYPE>:<user>:<password>@<host>:<port>",
 * user and password URL-encoded (for EXTERNAL the third part is the client certificate alias).
 * Decoding also takes "<user>:<password>" (PLAIN) and "<AUTHTYPE>:<user>:" (no password).
 */
public final class ServerUri {
    private ServerUri() {
    }

    public static String create(String scheme, ServerSettings server) {
        String suffix;
        switch (server.connectionSecurity) {
            case SSL_TLS_REQUIRED:
                suffix = "+ssl+";
                break;
            case STARTTLS_REQUIRED:
                suffix = "+tls+";
                break;
            default:
                suffix = "";
                break;
        }
        AuthType authType = server.authenticationType == null ? AuthType.PLAIN : server.authenticationType;
        String secret = authType == AuthType.EXTERNAL ? server.clientCertificateAlias : server.password;
        String userInfo = authType.name() + ":" + encode(server.username) + ":" + encode(secret);
        String host = server.host;
        if (host != null && host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return scheme + suffix + "://" + userInfo + "@" + host + ":" + server.port;
    }

    public static ServerSettings decode(String scheme, ServerSettings.Type type, int defaultPort, int defaultSslPort, String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid server URI: " + uriString, e);
        }
        String uriScheme = uri.getScheme();
        ConnectionSecurity security;
        int port;
        if (scheme.equals(uriScheme)) {
            security = ConnectionSecurity.NONE;
            port = defaultPort;
        } else if ((scheme + "+tls+").equals(uriScheme)) {
            security = ConnectionSecurity.STARTTLS_REQUIRED;
            port = defaultPort;
        } else if ((scheme + "+ssl+").equals(uriScheme)) {
            security = ConnectionSecurity.SSL_TLS_REQUIRED;
            port = defaultSslPort;
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + uriScheme + ")");
        }
        String host = uri.getHost();
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (uri.getPort() != -1) {
            port = uri.getPort();
        }

        AuthType authType = AuthType.PLAIN;
        String username = null;
        String password = null;
        String clientCertificateAlias = null;
        String userInfo = uri.getRawUserInfo();
        if (userInfo != null) {
            String[] parts = userInfo.split(":", -1);
            if (parts.length == 2) {
                username = decodePart(parts[0]);
                password = decodePart(parts[1]);
            } else if (parts.length == 3) {
                authType = AuthType.valueOf(parts[0]);
                username = decodePart(parts[1]);
                String secret = parts[2].length() == 0 ? null : decodePart(parts[2]);
                if (authType == AuthType.EXTERNAL) {
                    clientCertificateAlias = secret;
                } else {
                    password = secret;
                }
            } else {
                username = decodePart(parts[0]);
            }
        }
        return new ServerSettings(type, host, port, security, authType, username, password, clientCertificateAlias);
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodePart(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
