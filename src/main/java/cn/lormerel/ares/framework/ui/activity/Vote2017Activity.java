/*
 * Web view screen that loads a voting page for one email address. The address comes from the
 * launch intent. If it does not end with the required domain suffix, the screen closes without
 * loading; otherwise the page loads on create and on every refresh.
 */
package cn.lormerel.ares.framework.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.lormerel.ares.framework.R;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class Vote2017Activity extends WebViewActivity {

    private static final String URL_VOTE = "http://vote.example/hyvote.aspx?";
    private static final String URL_PARAM_EMAIL = "email";
    private static final String URL_PARAM_NAME = "name";
    private static final String URL_PARAM_DEP = "dep";
    public static final String INTENT_KEY_EMAIL = "intent_key_email";

    private String mEmail;

    public static void actionVote(Context activity, String email) {
        Intent intent = new Intent(activity, Vote2017Activity.class);
        intent.putExtra(INTENT_KEY_EMAIL, email);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            mEmail = getIntent().getStringExtra(INTENT_KEY_EMAIL);
        }
        // A missing extra leaves mEmail null; StringUtils.endsWith returns false for null, so the
        // activity finishes.
        if (!suitEmail(mEmail)) {
            finish();
        } else {
            getUrl(buildUrl());
        }
    }


    @Override
    protected void refresh() {
        getUrl(buildUrl());
    }

    @Override
    protected String getWebViewTitle() {
        return getString(R.string.party_vote_title);
    }

    /**
     * The comparison is strict, so on the fixed day itself this returns false and it turns true
     * only from the next day.
     */
    public static boolean after2016EndParty() {
        LocalDate after2016Party = new LocalDate(2017, 1, 23);
        LocalDate now = LocalDate.now();
        return now.isAfter(after2016Party);
    }

    /**
     * The suffix check is case-sensitive, so an address in capitals fails it and the screen
     * closes.
     */
    public static boolean suitEmail(String mEmail) {
        return StringUtils.endsWith(mEmail, "corp.example");
    }

    private String buildUrl() {
        // URL_VOTE already ends with '?', so for "a@x" the result is the base URL followed by
        // "email=a@x".
        return URL_VOTE + "email=" + Uri.encode(mEmail, "@");
    }

}
