/*
 * Singleton request builder over BaseProtocol for the startup and promotional endpoints. Each
 * method starts from the parameter map returned by getParams_d_p and adds its own fields. Where
 * the URL template has a bracketed placeholder, the method fills it in. It then hands the URL and
 * map to postCallback, and the response text arrives in the given StringCallback. The URL
 * templates pass through ServerHost.of once, when the class is initialized.
 */
package cn.lormerel.http;

import cn.lormerel.ares.framework.http.BaseProtocol;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Protocol extends BaseProtocol {
    public static String START_UP_URL = cn.lormerel.ares.framework.http.ServerHost.of("https://api.service.example/app/startup");
    public static String ADVERTISE_SETTING_FETCH_CONFIG = cn.lormerel.ares.framework.http.ServerHost.of("https://api.service.example/app/scripts");
    public static String ADVERTISE_SETTING_CHECK_NEW = cn.lormerel.ares.framework.http.ServerHost.of("https://promo.service.example/mobile/[category]/check_new.html");
    public static String ADVERTISE_SETTING_SHARE = cn.lormerel.ares.framework.http.ServerHost.of("https://promo.service.example/share/article_[id].html");
    //广告地址
    public static final String ADVERTISE_SETTING_BASE_URL = "https://promo.service.example";
    private Protocol() {
    }

    public static Protocol instance;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static Protocol getInstance() {
        if (instance == null)
            instance = new Protocol();
        return instance;
    }


    public void getStartPage(int ts, int newAppVersion, StringCallback stringCallback) {
        Map<String, String> map = getParams_d_p();
        map.put("os", "android");
        // The ts argument is sent under the key ver, and the app version under appver.
        map.put("ver", "" + ts);
        map.put("appver", "" + newAppVersion);
        postCallback(START_UP_URL, map, stringCallback);
    }

    public void advertiseSettingFetchConfig( final StringCallback stringCallback ){
        final Map<String, String> map = getParams_d_p();
        map.put( "n" , "lormerel_mk" );
        this.postCallback( ADVERTISE_SETTING_FETCH_CONFIG , map , stringCallback );
    }

    public void advertiseSettingCheckNew( final int category , final String timestamp, final StringCallback stringCallback ){
        final Map<String, String> map = getParams_d_p();
        // A null timestamp is sent as 0.
        map.put( "ts" , timestamp == null ? "0" : timestamp );
        // The category number replaces the placeholder, so 3 gives a path ending in
        // /mobile/3/check_new.html.
        final String url = StringUtils.replace( ADVERTISE_SETTING_CHECK_NEW , "[category]" , ( category + "" ) );
        this.postCallback( url , map , stringCallback );
    }

    public void advertiseArticleShare( long id , String email , final StringCallback stringCallback ){
        final Map<String, String> map = getParams_d_p();
        map.put( "email" , email );
        // The id fills the placeholder, so 42 yields a path ending in article_42.html.
        final String url = StringUtils.replace( ADVERTISE_SETTING_SHARE , "[id]" , ( id + "" ) );
        this.postCallback( url , map , stringCallback );
    }

}
