// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.oauth;

import android.app.Activity;

import com.melletix.k9.mail.AuthenticationFailedException;

import java.util.List;

public interface OAuth2TokenProvider {
    /** How long the IMAP and SMTP code waits for a token. */
    int OAUTH2_TIMEOUT = 30000;

    /** Only the type is used; authorizeApi is a no-op in the app. */
    interface OAuth2TokenProviderAuthCallback {
    }

    List<String> getAccounts();

    void authorizeApi(String username, Activity activity, OAuth2TokenProviderAuthCallback callback);

    String getToken(String username, long timeoutMillis) throws AuthenticationFailedException;

    void invalidateToken(String username);
}
