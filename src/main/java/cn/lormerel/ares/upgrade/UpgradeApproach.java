/*
 * Maps the server's upgrade type string to how an upgrade is delivered: "web" or "apk".
 */
package cn.lormerel.ares.upgrade;

import org.apache.commons.lang3.StringUtils;

public enum UpgradeApproach {
    THIRD_PART_PAGE("web"),
    INNER("apk");

    private String mDescription;

    UpgradeApproach(String description) {
        this.setmDescription(description);
    }

    /**
     * Compares ignoring case, so "APK" gives INNER; an unknown or null string gives null.
     */
    public static UpgradeApproach stringToApproach(String approachStr) {
        for (UpgradeApproach approach : UpgradeApproach.values()) {
            if (StringUtils.equalsIgnoreCase(approach.getmDescription(), approachStr)) {
                return approach;
            }
        }

        return null;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }
}
