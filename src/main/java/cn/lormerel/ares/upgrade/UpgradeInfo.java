/*
 * Holds one parsed upgrade offer: version, force flag, download URL and type, MD5, description and
 * four free remarks. fromJsonNormalUpdate and fromJsonGrayUpdate find the object inside the server
 * envelope and both pass it to fromJson, which fills the fields and sets the result flag. Callers
 * learn whether parsing succeeded from the result flag, not from nullness, since these parsers
 * always return an object.
 */
package cn.lormerel.ares.upgrade;

import java.io.Serializable;

import org.json.JSONObject;

public class UpgradeInfo implements Serializable {

    /**
     * Fixed ID; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4842983065419046234L;
    private String mVersion;
    private boolean mResultOk;
    private boolean mIsForceUpgrade;
    private String mUrl;
    private String mDescription;
    private UpgradeApproach approach;
    private String mBaseRemark_1;
    private String mBaseRemark_2;
    private String mUrlRemark_1;
    private String mUrlRemark_2;
    private String mMD5;


    /**
     * version, forced, url, type and md5 are required and throw when missing; update and the
     * remarks use optString and become empty strings when absent. A missing required field sets
     * the result flag false but keeps the fields parsed before it; e.g. with no md5, version and
     * url stay filled.
     */
    public static UpgradeInfo fromJson(JSONObject data) {

        UpgradeInfo upgradeInfo = new UpgradeInfo();
        try {
            String version = data.getString("version");
            upgradeInfo.setmVersion(version);

            int forceInt = data.getInt("forced");
            // Only 1 means forced; 0, 2 or any other number means optional.
            upgradeInfo.setIsForceUpgrade(forceInt == 1 ? true : false);

            String url = data.getString("url");
            upgradeInfo.setmUrl(url);

            String updateInfo = data.optString("update");
            upgradeInfo.setmDescription(updateInfo);

            String type = data.getString("type");
            // An unrecognised type leaves approach null while the result can still be ok.
            upgradeInfo.setApproach(UpgradeApproach.stringToApproach(type));

            upgradeInfo.setmBaseRemark_1(data.optString("m1"));
            upgradeInfo.setmBaseRemark_2(data.optString("m2"));
            upgradeInfo.setmUrlRemark_1(data.optString("url_m1"));
            upgradeInfo.setmUrlRemark_2(data.optString("url_m2"));

            String md5 = data.getString("md5");
            upgradeInfo.setmMD5(md5);

            upgradeInfo.setmResultOk(true);

        } catch (Exception e) {
            upgradeInfo.setmResultOk(false);
        }

        return upgradeInfo;
    }

    public static UpgradeInfo fromJsonNormalUpdate(JSONObject json) {
        UpgradeInfo data;
        try {
            // A missing data object returns a blank instance whose result flag is the default
            // false.
            data = UpgradeInfo.fromJson(json.getJSONObject("data"));
        } catch (Exception e) {
            data = new UpgradeInfo();
        }
        return data;
    }

    public static UpgradeInfo fromJsonGrayUpdate(JSONObject json) {
        UpgradeInfo data;
        try {
            JSONObject grayUpdate = json.getJSONObject("data");
            // The gray response nests the fields one level deeper, under data.properties.
            JSONObject properties = grayUpdate.getJSONObject("properties");
            data = UpgradeInfo.fromJson(properties);
        } catch (Exception e) {
            data = new UpgradeInfo();
        }
        return data;
    }

    public boolean ismResultOk() {
        return mResultOk;
    }

    public void setmResultOk(boolean mResultOk) {
        this.mResultOk = mResultOk;
    }

    public void setIsForceUpgrade(boolean force) {
        this.mIsForceUpgrade = force;
    }

    public boolean isForceUpgrade() {
        return mIsForceUpgrade;
    }

    public UpgradeApproach getApproach() {
        return approach;
    }

    public void setApproach(UpgradeApproach approach) {
        this.approach = approach;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getmBaseRemark_1() {
        return mBaseRemark_1;
    }

    public void setmBaseRemark_1(String mBaseRemark_1) {
        this.mBaseRemark_1 = mBaseRemark_1;
    }

    public String getmBaseRemark_2() {
        return mBaseRemark_2;
    }

    public void setmBaseRemark_2(String mBaseRemark_2) {
        this.mBaseRemark_2 = mBaseRemark_2;
    }

    public String getmUrlRemark_1() {
        return mUrlRemark_1;
    }

    public void setmUrlRemark_1(String mUrlRemark_1) {
        this.mUrlRemark_1 = mUrlRemark_1;
    }

    public String getmUrlRemark_2() {
        return mUrlRemark_2;
    }

    public void setmUrlRemark_2(String mUrlRemark_2) {
        this.mUrlRemark_2 = mUrlRemark_2;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getmMD5() {
        return mMD5;
    }

    public void setmMD5(String mMD5) {
        this.mMD5 = mMD5;
    }

}
