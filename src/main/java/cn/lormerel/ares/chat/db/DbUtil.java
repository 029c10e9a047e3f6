/*
 * Helpers for building SQLite statements: devidedGroups splits a string array into chunks of at
 * most 900 elements, makePlaceholders produces a matching list of ? markers, and isFieldExist
 * tells the schema migrations whether a table already has a column.
 */
package cn.lormerel.ares.chat.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbUtil {
    private static final int Sql_In_Arg_Group_Limit = 900;

    /**
     * An array shorter than 900 is added as itself, not copied; longer ones are copied in slices,
     * so 2000 items give 900, 900 and 200, and exactly 900 gives one copied slice. An empty array
     * yields a list holding that empty array.
     */
    public static List<String[]> devidedGroups(String[] emails) {
        List<String[]> result = new ArrayList<>();
        if (emails.length < 900) {
            result.add(emails);
        } else {
            int len = emails.length;
            int end_mark = 0;
            while (end_mark < len) {
                int remainItem = len - end_mark;
                if (remainItem <= 900) {
                    result.add(Arrays.copyOfRange(emails, end_mark, len));
                    end_mark = len;
                } else {
                    result.add(Arrays.copyOfRange(emails, end_mark, end_mark + 900));
                    end_mark += 900;
                }
            }
        }
        return result;
    }

    /**
     * Returns len question marks joined by commas, so 3 gives ?,?,? in a builder sized 2*3-1 = 5;
     * len below 1 throws RuntimeException.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        }
        StringBuilder sb = new StringBuilder((len * 2) - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Checks for a column by matching the field name against the table's column names, so a
     * name that is a substring of another column, such as f_brief inside f_brief_x, is not present.
     */
    public static boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        String tableCreateSql = null;
        Cursor cursor = db.rawQuery("select sql from sqlite_master where type = 'table' and name = ?", new String[]{tableName});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    tableCreateSql = cursor.getString(cursor.getColumnIndex("sql"));
                }
            } finally {
                Utility.closeQuietly(cursor);
            }
        }
        if (tableCreateSql == null || !tableCreateSql.contains(fieldName)) {
            return false;
        }
        boolean exist = false;
        // Doubling embedded quotes keeps the table name a single quoted identifier.
        Cursor columns = db.rawQuery("PRAGMA table_info(\"" + tableName.replace("\"", "\"\"") + "\")", null);
        if (columns != null) {
            try {
                int nameIndex = columns.getColumnIndex("name");
                while (columns.moveToNext()) {
                    // Compared ignoring case, as SQLite treats column names.
                    if (fieldName.equalsIgnoreCase(columns.getString(nameIndex))) {
                        exist = true;
                        break;
                    }
                }
            } finally {
                Utility.closeQuietly(columns);
            }
        }
        return exist;
    }
}
