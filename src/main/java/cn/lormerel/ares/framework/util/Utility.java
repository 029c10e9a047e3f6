/*
 * Small static helpers that join values into a string, check a text field for content and close a
 * cursor without throwing.
 */
package cn.lormerel.ares.framework.util;

import android.database.Cursor;
import android.widget.TextView;

public class Utility {

    /**
     * The parts joined with {@code separator}; null for a null array.
     */
    public static String combine(Object[] parts, char separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Each part goes through StringBuilder.append(Object), so a null element appears as
            // "null": {"a", 1, null} with ',' gives "a,1,null", and an empty array gives an empty
            // string.
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Whether the field holds some text.
     */
    public static boolean requiredFieldValid(TextView view) {
        // Any character, including whitespace, counts as text.
        return view.getText() != null && view.getText().length() > 0;
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                // Any exception thrown by close is swallowed.
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
