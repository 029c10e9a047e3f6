/*
 * Asks the upgrade server whether a newer build exists, using blocking HTTP POSTs on the calling
 * thread. fetchUpgradeInfo tries the normal endpoint with channel, version and language. Only if
 * that yields nothing usable does it ask the gray endpoint with app version, OS, model and mails.
 * Both fetchers read the body as UTF-8 JSON and hand it to UpgradeInfo's parsers, and any
 * exception ends in a null result.
 */
package cn.lormerel.ares.upgrade;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class UpgradeApi {
    private static final String HOST = cn.lormerel.ares.framework.http.ServerHost.of("https://api.vendor.example");
    private static final String UPGRADE_API = "/app/android";
    private static final String GRAY_UPGRADE_API = "/app/agrayupdate";
    private static final String PARAM_KEY_CHANNEL = "c";
    private static final String PARAM_KEY_VERSION = "v";
    private static final String PARAM_KEY_LANG = "_LOCALE_";
    private static final String PARAM_KEY_APP_VER = "app-ver";
    private static final String PARAM_KEY_OS = "os";
    private static final String PARAM_KEY_MODEL = "model";
    private static final String PARAM_KEY_MAILS = "mails";

    public static UpgradeInfo fetchUpgradeInfo(
            String channel,
            String versionCode,
            String lang,
            String appVersion_gray,
            String osVersion_gray,
            String model_gray,
            String mails_gray) {
        UpgradeInfo upgradeInfo = fetchNormalUpgradeInfo(channel, versionCode, lang);

        // A null means the request or the body parsing threw, and a false result flag means the
        // JSON lacked a required field; both fall back to the gray endpoint.
        if (upgradeInfo == null || !upgradeInfo.ismResultOk()) {
            upgradeInfo = fetchGrayUpdateInfo(appVersion_gray, osVersion_gray, model_gray, mails_gray);
        }

        // May be null when both requests throw, and otherwise may carry a false result flag from
        // the gray parse.
        return upgradeInfo;
    }

    private static String getUpgradeUrl() {
        return HOST + UPGRADE_API;
    }

    public static UpgradeInfo fetchNormalUpgradeInfo(String channel, String versionCode, String lang) {
        String url = getUpgradeUrl();
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_KEY_CHANNEL, channel);
        params.put(PARAM_KEY_VERSION, versionCode);
        // Language is sent only when non-empty; channel and version go in as given.
        if (StringUtils.isNotEmpty(lang)) {
            params.put(PARAM_KEY_LANG, lang);
        }
        UpgradeInfo upgradeInfo = null;
        try {
            Response response = OkHttpUtils
                    .post()
                    .url(url)
                    .params(params)
                    .build()
                    .execute();
            String resultStr = new String(response.body().bytes(), "utf-8");
            // fromJsonNormalUpdate never returns null, so a null from this method comes only from
            // the catch below.
            upgradeInfo = UpgradeInfo.fromJsonNormalUpdate(new JSONObject(resultStr));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return upgradeInfo;
    }

    private static String getGrayUpgradeUrl() {
        return HOST + GRAY_UPGRADE_API;
    }

    public static UpgradeInfo fetchGrayUpdateInfo(String appVersion, String osVersion, String model, String mails) {
        String url = getGrayUpgradeUrl();
        Map<String, String> param = new HashMap<>();
        param.put(PARAM_KEY_APP_VER, appVersion);
        // OS and model are optional, while app version and mails are always put in the map.
        if (StringUtils.isNotEmpty(osVersion)) {
            param.put(PARAM_KEY_OS, osVersion);
        }
        if (StringUtils.isNotEmpty(model)) {
            param.put(PARAM_KEY_MODEL, model);
        }
        param.put(PARAM_KEY_MAILS, mails);

        UpgradeInfo upgradeInfo = null;
        try {
            Response response = OkHttpUtils
                    .post()
                    .url(url)
                    .params(param)
                    .build()
                    .execute();
            String resultStr = new String(response.body().bytes(), "utf-8");
            // Reads data.properties instead of data.
            upgradeInfo = UpgradeInfo.fromJsonGrayUpdate(new JSONObject(resultStr));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return upgradeInfo;
    }
}
