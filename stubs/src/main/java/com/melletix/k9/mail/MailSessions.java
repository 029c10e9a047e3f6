// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import com.melletix.k9.mail.oauth.OAuth2TokenProvider;

import java.util.Properties;

/** Angus Mail session settings and credentials shared by the IMAP store and the SMTP transport. */
public final class MailSessions {
    private MailSessions() {
    }

    /** Timeouts, STARTTLS and the authentication mechanisms for the account's AuthType. */
    public static Properties createProperties(String protocol, ServerSettings settings) {
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        props.setProperty(prefix + "connectiontimeout", "30000");
        props.setProperty(prefix + "timeout", "60000");
        if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.setProperty(prefix + "starttls.enable", "true");
            props.setProperty(prefix + "starttls.required", "true");
        }
        AuthType authType = settings.authenticationType == null ? AuthType.PLAIN : settings.authenticationType;
        switch (authType) {
            case CRAM_MD5:
            case EXTERNAL:
                // through the platform's SASL client; no fall-back to a plain-text login
                String mechanism = authType == AuthType.CRAM_MD5 ? "CRAM-MD5" : "EXTERNAL";
                props.setProperty(prefix + "sasl.enable", "true");
                props.setProperty(prefix + "sasl.mechanisms", mechanism);
                props.setProperty(prefix + "auth.mechanisms", mechanism);
                props.setProperty(prefix + "auth.login.disable", "true");
                props.setProperty(prefix + "auth.plain.disable", "true");
                break;
            case XOAUTH2:
                props.setProperty(prefix + "auth.mechanisms", "XOAUTH2");
                break;
            default:
                props.setProperty(prefix + "auth.mechanisms", "PLAIN LOGIN");
                break;
        }
        return props;
    }

    /** The password, or for XOAUTH2 a fresh token from K9MailLib's token provider. */
    public static String getSecret(ServerSettings settings) throws AuthenticationFailedException {
        if (settings.authenticationType == AuthType.XOAUTH2) {
            OAuth2TokenProvider provider = K9MailLib.getOauthTokenProvider();
            if (provider == null) {
                throw new AuthenticationFailedException("No OAuth2 token provider");
            }
            return provider.getToken(settings.username, OAuth2TokenProvider.OAUTH2_TIMEOUT);
        }
        return settings.password == null ? "" : settings.password;
    }
}
