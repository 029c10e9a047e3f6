/*
 * Formats a byte count as a short string with a localized unit, keeping one decimal place for
 * every range above bytes.
 */
package cn.lormerel.ares.mail.util;

import android.content.Context;

import cn.lormerel.ares.mail.R;

public class SizeFormatter {
    public static String formatSize(Context context, long size) {
        String value;
        if (size > 1024000000) {
            value = size / 102400000 / 10.0f
                    + context.getString(R.string.mc_abbrev_gigabytes);
        } else if (size > 1024000) {
            // Integer division drops the extra digits before the division by 10.0f, so 1,536,000
            // bytes gives 15 and then 1.5 with the megabyte suffix.
            value = size / 102400 / 10.0f
                    + context.getString(R.string.mc_abbrev_megabytes);
        } else if (size > 1024) {
            value = size / 102 / 10.0f
                    + context.getString(R.string.mc_abbrev_kilobytes);
        } else {
            value = size + context.getString(R.string.mc_abbrev_bytes);
        }
        return value;
    }
}
