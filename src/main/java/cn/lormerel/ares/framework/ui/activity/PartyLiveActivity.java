/*
 * Web view screen fixed to one live-stream page. It is opened through actionPartyLive, loads
 * LIVE_URL on create and loads it again on refresh.
 */
package cn.lormerel.ares.framework.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lormerel.ares.framework.R;

public class PartyLiveActivity extends WebViewActivity {
    private static final String LIVE_URL = "http://live.bilibili.com/3219666";

    public static void actionPartyLive(Context activity) {
        Intent intent = new Intent(activity, PartyLiveActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getUrl(LIVE_URL);
    }


    /**
     * A refresh reloads the same constant URL, so nothing here depends on the current page state.
     */
    @Override
    protected void refresh() {
        getUrl(LIVE_URL);
    }

    @Override
    protected String getWebViewTitle() {
        return getString(R.string.party_live_title);
    }

}
