/*
 * Runs a two-stage Google OAuth flow through the AppAuth library and reports the outcome to an
 * AuthCallback. serverAuth() obtains an out-of-band code for the server client id, and its result
 * returns through AuthActivity to serverAuthResponse(). That method then starts auth(), the
 * client-id flow whose redirect uses the app's package scheme. The client result reaches
 * authResponse(), which exchanges the code for tokens and passes the captured email, the
 * serialized AuthState and the server code to the callback. All flow state lives in one instance
 * from getInstance(); the success path and authException() both clear it, while refresh() and
 * invalidateToken() work on caller-supplied AuthState JSON.
 */
package cn.lormerel.ares.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserWhitelist;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

import org.json.JSONException;

/**
 * 处理 OAuth 认证流程的具体逻辑
 * 在调用登录操作前，先调用{@link #getInstance(Context)}创建该实例
 */

public class AuthApi {

    private static final String TAG = AuthApi.class.getSimpleName();

    private static final String CLIENT_ID =
            "YOUR_CLIENT_ID";
    private static final String SERVER_CLIENT_ID =
            "YOUR_SERVER_CLIENT_ID";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";
    /**
     * Appended to the package name and a colon to form the client redirect, for example
     * "cn.lormerel:/oauth2redirect", which AuthActivity recognises by its "package:" prefix.
     */
    private static final String REDIRECT_PATH = "/oauth2redirect";
    /**
     * The out-of-band redirect makes Google show the result on its approval page, where
     * AuthActivity reads it from the page title.
     */
    private static final String SERVER_REDIRECT_PATH = "urn:ietf:wg:oauth:2.0:oob";
    private static final String GMAIL_SCOPE = "https://mail.google.com/";
    private static final String PARAMETER_AUDIENCE = "audience";
    /**
     * Key looked up in the token response's additional parameters and passed to the callback as
     * the server code.
     */
    private static final String PARAMETER_SERVER_CODE = "server_code";

    /**
     * Same relay as AuthActivity; every HTTP connection AppAuth opens through this instance uses
     * it.
     */
    private static final String PROXY_SERVER = "relay.example";
    private static final int PROXY_PORT = 9003;

    /**
     * Four distinct request codes keep the four PendingIntents apart. All of them target
     * AuthActivity and differ only in extras, which PendingIntent matching ignores, so a shared
     * code would let one intent reuse another's extras.
     */
    private static final int REQUEST_CODE_AUTH_SUCCESS = 9001;
    private static final int REQUEST_CODE_AUTH_FAILED = 9002;
    private static final int REQUEST_CODE_SERVER_AUTH_SUCCESS = 9003;
    private static final int REQUEST_CODE_SERVER_AUTH_FAILED = 9004;

    /**
     * Both extras are read by AuthActivity.processIntent() to choose the stage and the outcome.
     */
    public static final String EXTRA_IS_SERVER_AUTH = "extra_is_server_auth";
    public static final String EXTRA_IS_AUTH_SUCCESS = "extra_is_auth_success";

    /**
     * Created once from the first context passed to getInstance(); later contexts are not used.
     */
    private static AuthApi sInstance;

    /* 授权服务端点配置 */
    private AuthorizationServiceConfiguration mAuthServiceConfig;
    /* AppAuth依赖库的配置 */
    private AppAuthConfiguration.Builder mAuthServiceConfigBuilder =
            new AppAuthConfiguration.Builder();
    /* 授权请求的组装，用以生成真正的授权请求 */
    private AuthorizationRequest.Builder mAuthRequestBuilder;
    /**
     * Builds the out-of-band request for the server client id.
     */
    private AuthorizationRequest.Builder mServerAuthRequestBuilder;
    /* 封装好的授权请求 */
    private AuthorizationRequest mAuthRequest;
    /* AppAuth库提供的类，用以发起各种授权请求，例如认证、换取token */
    private AuthorizationService mAuthService;
    /* 用于保存认证后返回的数据 */
    private AuthState mAuthState;
    private AuthorizationResponse mAuthResponse;
    /**
     * Read only by auth(), to decide whether to keep the cookies left by the server stage.
     */
    private AuthorizationResponse mServerAuthResponse;
    private AuthorizationException mAuthException;
    /**
     * Set from AuthActivity's page scan; stays null if no address was matched.
     */
    private String mEmail;
    /**
     * Kept across both stages, because serverAuthResponse() passes it on to auth().
     */
    private AuthCallback mCallback;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized AuthApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthApi(context);
        }
        return sInstance;
    }

    private AuthApi(Context context) {
        /* 重写AppAuth库中网络连接 */
        mAuthServiceConfigBuilder.setConnectionBuilder(new ConnectionBuilder() {
            @NonNull
            @Override
            public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
                URL url = new URL(uri.toString());
                // Every AppAuth request, including the token exchange, is opened through this HTTP
                // proxy.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_SERVER,
                        PROXY_PORT));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
                return connection;
            }
        });

        /* 只匹配与本应用包名及签名一致的浏览器 */
        PackageManager packageManager = context.getPackageManager();
        // Stays null if this package's signatures cannot be read, which selects the match-any
        // browser matcher below.
        Set<String> browsers = null;
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            browsers = BrowserDescriptor.generateSignatureHashes(signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        BrowserMatcher browserMatcher = null;
        if (browsers == null) {
            browserMatcher = AnyBrowserMatcher.INSTANCE;
        } else {
            // Accepts only a browser whose package name is this app's and whose signature hashes
            // match, at any version, with custom-tab use set to false.
            browserMatcher = new VersionedBrowserMatcher(
                    context.getPackageName(),
                    browsers,
                    false, VersionRange.ANY_VERSION);
        }
        mAuthServiceConfigBuilder.setBrowserMatcher(new BrowserWhitelist(browserMatcher));

        // Registers only the authorization and token endpoints; no registration endpoint is given.
        mAuthServiceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(AUTH_URL),
                Uri.parse(TOKEN_URL),
                null);
        mAuthRequestBuilder = new AuthorizationRequest.Builder(mAuthServiceConfig,
                CLIENT_ID, "code", Uri.parse(context.getPackageName() + ":" + REDIRECT_PATH));
        /* 在请求中声明自己想要的 Scope */
        mAuthRequestBuilder.setScope(GMAIL_SCOPE);
        String serverClientId = SERVER_CLIENT_ID;
        // The audience parameter names the server client id in the client request.
        mAuthRequestBuilder.setAdditionalParameters(Collections.singletonMap(PARAMETER_AUDIENCE,
                serverClientId));

        mServerAuthRequestBuilder = new AuthorizationRequest.Builder(mAuthServiceConfig,
                SERVER_CLIENT_ID, "code", Uri.parse(SERVER_REDIRECT_PATH))
                .setScope(GMAIL_SCOPE)
                .setCodeVerifier(null);

        // Built once and reused by every flow and by refresh().
        mAuthService = new AuthorizationService(context, mAuthServiceConfigBuilder.build());
    }

    /**
     * 发起服务端授权请求
     */
    public void serverAuth(Context context, AuthCallback callback) {
        mCallback = callback;
        mAuthRequest = mServerAuthRequestBuilder.build();
        mServerAuthResponse = null;
        // Clears results of any earlier attempt before a new server stage starts.
        mAuthException = null;

        // Clearing cookies makes the sign-in page start without an earlier Google session.
        CookieManager.getInstance().removeAllCookie();

        Intent completeIntent = new Intent(context, AuthActivity.class);
        completeIntent.putExtra(EXTRA_IS_SERVER_AUTH, true);
        completeIntent.putExtra(EXTRA_IS_AUTH_SUCCESS, true);

        Intent cancelIntent = new Intent(context, AuthActivity.class);
        cancelIntent.putExtra(EXTRA_IS_SERVER_AUTH, true);
        cancelIntent.putExtra(EXTRA_IS_AUTH_SUCCESS, false);

        mAuthService.performAuthorizationRequest(mAuthRequest,
                PendingIntent.getActivity(context, REQUEST_CODE_SERVER_AUTH_SUCCESS,
                        completeIntent, 0),
                PendingIntent.getActivity(context, REQUEST_CODE_SERVER_AUTH_FAILED,
                        cancelIntent, 0),
                mAuthService.createCustomTabsIntentBuilder().build());
    }

    public void serverAuthResponse(Context context, AuthorizationResponse serverAuthResponse) {
        mServerAuthResponse = serverAuthResponse;
        // With mServerAuthResponse now set, auth() keeps the cookies from the server sign-in, so
        // the client stage can reuse that session.
        auth(context, mCallback);
    }

    public void auth(Context context, AuthCallback callback) {
        mCallback = callback;
        mAuthRequest = mAuthRequestBuilder.build();
        // A fresh AuthState per attempt; authResponse() captures it to detect a newer attempt.
        mAuthState = new AuthState(mAuthServiceConfig);
        mAuthResponse = null;
        mAuthException = null;

        // Cookies are cleared only when no server stage preceded this call.
        if (mServerAuthResponse == null) {
            CookieManager.getInstance().removeAllCookie();
        }

        Intent completeIntent = new Intent(context, AuthActivity.class);
        completeIntent.putExtra(EXTRA_IS_SERVER_AUTH, false);
        completeIntent.putExtra(EXTRA_IS_AUTH_SUCCESS, true);

        Intent cancelIntent = new Intent(context, AuthActivity.class);
        cancelIntent.putExtra(EXTRA_IS_SERVER_AUTH, false);
        cancelIntent.putExtra(EXTRA_IS_AUTH_SUCCESS, false);

        /* 发起授权请求，授权成功与失败时的结果，都会转发到对应的 Intent 中去 */
        mAuthService.performAuthorizationRequest(mAuthRequest,
                PendingIntent.getActivity(context, REQUEST_CODE_AUTH_SUCCESS, completeIntent, 0),
                PendingIntent.getActivity(context, REQUEST_CODE_AUTH_FAILED, cancelIntent, 0),
                mAuthService.createCustomTabsIntentBuilder().build());
    }

    public void authResponse(Activity activity, AuthorizationResponse response) {
        mAuthResponse = response;
        // Records the authorization code in the state before it is exchanged for tokens.
        mAuthState.update(mAuthResponse, null);

        final Activity finalActivity = activity;
        // Compared in the callback: a non-null mAuthState that differs means auth() started a
        // newer attempt, whose result this one must not report.
        final AuthState requestState = mAuthState;
        mAuthService.performTokenRequest(mAuthResponse.createTokenExchangeRequest(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse,
                                                        @Nullable AuthorizationException e) {
                        // Closes AuthActivity on every outcome, including an ignored stale result.
                        finalActivity.finish();

                        // A null AuthState means the flow was reset meanwhile; that is reported
                        // as a failure. A result for a flow that was replaced is ignored.
                        if (mAuthState != null && mAuthState != requestState) {
                            return;
                        }
                        if (mAuthState != null) {
                            if (tokenResponse != null && e == null) {
                                mAuthState.update(tokenResponse, e);
                                if (mCallback != null) {
                                    // The email may be null if no address was scanned, and the
                                    // server code is null when the token response has no
                                    // server_code parameter.
                                    mCallback.onSuccess(
                                            mEmail,
                                            mAuthState.jsonSerializeString(),
                                            tokenResponse.additionalParameters.get(PARAMETER_SERVER_CODE));
                                }

                                // Resets the whole flow so a later attempt starts clean and the
                                // callback cannot fire twice.
                                mAuthRequest = null;
                                mAuthState = null;
                                mAuthResponse = null;
                                mServerAuthResponse = null;
                                mAuthException = null;
                                mEmail = null;
                                mCallback = null;
                                return;
                            }
                        }

                        // Reached when the token request failed or the flow was reset meanwhile; e
                        // may then be null, which is reported as "AUTH FAILED".
                        authException(finalActivity, e);
                    }
                });
    }

    public void authException(Context context, AuthorizationException exception) {
        mAuthException = exception;
        if (mCallback != null) {
            // A null exception, as AuthActivity passes when no exception was parsed, becomes the
            // fixed text "AUTH FAILED".
            mCallback.onFailure(mAuthException == null ? "AUTH FAILED" :
                    mAuthException.getMessage());
        }

        // The callback is cleared with the rest of the state, so a later failure report for the
        // same attempt reaches no one.
        mAuthRequest = null;
        mAuthState = null;
        mAuthResponse = null;
        mServerAuthResponse = null;
        mAuthException = null;
        mEmail = null;
        mCallback = null;
    }

    public void authEmail(String email) {
        // Called from the JavaScript bridge thread; the value is read later in the token callback.
        mEmail = email;
    }

    /**
     * Token 刷新接口
     * 调用该接口前，必须先通过{@link #getInstance(Context)}创建实例
     */
    public AuthState refresh(String authStateString) throws JSONException {
        // Malformed JSON throws JSONException to the caller before any network work starts.
        AuthState authState = AuthState.jsonDeserialize(authStateString);
        final CountDownLatch latch = new CountDownLatch(1);

        authState.performActionWithFreshTokens(mAuthService, new AuthState.AuthStateAction() {
            @Override
            public void execute(@Nullable String accessToken,
                                @Nullable String idToken,
                                @Nullable AuthorizationException e) {
                // Counts down on success and on error alike; the tokens and error are not read
                // here, and the caller inspects the returned AuthState.
                latch.countDown();

            }
        });

        boolean hasTimeout = false;
        try {
            // Waits at most 10000 ms; after a timeout or an interrupt the state is still returned,
            // possibly not yet refreshed.
            hasTimeout = !latch.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "AuthApi.refresh() interrupted", e);
            // Restores the interrupt flag that await() cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        if (hasTimeout) {
            Log.e(TAG, "AuthApi.refresh() timeout");
        }
        return authState;
    }

    /*
     * 调用 invalidateToken 方法，会向 AuthState 标记需要刷新
     * 后续调用 refresh() 方法时，即会进行刷新
     */
    public AuthState invalidateToken(String authStateString) throws JSONException {
        AuthState authState = AuthState.jsonDeserialize(authStateString);
        // The flag exists only in the returned object, so the caller must serialize and store it
        // for a later refresh() to act on it.
        authState.setNeedsTokenRefresh(true);
        return authState;
    }
}
