/*
 * An instance is needed only for getUri, which needs a Context for the FileProvider; the other
 * helpers are static. open sends documents and pictures to the in-app viewer, chosen by a
 * lowercase extension. Everything else goes through an ACTION_VIEW chooser that carries a content
 * URI with a read grant. share does the same with ACTION_SEND, copy streams one file into another,
 * and getPath turns a file or media URI back into a path.
 */
package cn.lormerel.ares.framework.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import cn.lormerel.ares.framework.constant.KeyConstants;
import cn.lormerel.ui.activity.TbsPreviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Opening, sharing and copying local files, and content URIs for them (through the app's
 * FileProvider) that other apps may read and write.
 */
public class FileApi {

    /**
     * The FileProvider declared in the manifest.
     */
    public static final String AUTHORITY = "cn.lormerel.fileprovider";

    /**
     * Matched exactly against the lowercase extension from getExtension.
     */
    private static final String[] TBS_FORMATS = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "epub"};
    private static final String[] IMAGE_FORMATS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private static FileApi sInstance;

    private final Context mContext;

    /**
     * Keeps the application context, so any Context may be passed in.
     */
    public static synchronized FileApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileApi(context.getApplicationContext());
        }
        return sInstance;
    }

    private FileApi(Context context) {
        mContext = context;
    }

    /**
     * A content URI of the file that can be granted to another app.
     */
    public Uri getUri(File file) {
        // FileProvider throws IllegalArgumentException for a file outside the paths configured for
        // this authority.
        return FileProvider.getUriForFile(mContext, AUTHORITY, file);
    }

    public static boolean isTbsFileFormat(String fileName) {
        return hasExtension(fileName, TBS_FORMATS);
    }

    public static boolean isImageFormat(String fileName) {
        return hasExtension(fileName, IMAGE_FORMATS);
    }

    /**
     * For example "Report.PDF" gives "pdf", which is in TBS_FORMATS; "a.tar.gz" gives "gz", which
     * matches neither list.
     */
    private static boolean hasExtension(String fileName, String[] extensions) {
        String extension = getExtension(fileName);
        for (String e : extensions) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String getExtension(String fileName) {
        // A null name yields "", which matches no listed extension.
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Text after the last dot only: "file." gives "" and "notes" (no dot) gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String getMimeType(File file) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        return mimeType == null ? "*/*" : mimeType;
    }

    public static void open(Activity activity, File file, boolean useTbs) {
        open(activity, file, useTbs, false);
    }

    /**
     * Opens the file: documents and pictures in the in-app viewer when {@code useTbs} (which
     * offers forwarding when {@code canForward}), everything else with another app.
     */
    public static void open(Activity activity, File file, boolean useTbs, boolean canForward) {
        // With useTbs false, or with an extension in neither list, the file always goes to an
        // external app.
        if (useTbs && (isTbsFileFormat(file.getName()) || isImageFormat(file.getName()))) {
            Bundle bundle = new Bundle();
            bundle.putString(KeyConstants.EXTRA_FILE_ABSOLUTE_PATH, file.getAbsolutePath());
            bundle.putString(KeyConstants.EXTRA_FILE_NAME, file.getName());
            bundle.putBoolean(KeyConstants.EXTRA_CAN_FORWARD, canForward);
            TbsPreviewActivity.startActivity(activity, bundle);
            return;
        }
        openFileWithSystemApp(activity, file);
    }

    /**
     * Lets the user pick an app that views the file.
     */
    public static void openFileWithSystemApp(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getInstance works with any Context because it keeps the application context.
        intent.setDataAndType(getInstance(context).getUri(file), getMimeType(file));
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, file.getName());
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, and
        // the flag goes on the chooser because the chooser is what is started.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void share(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, getInstance(activity).getUri(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Unlike openFileWithSystemApp, this does not catch ActivityNotFoundException, so it
        // reaches the caller.
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }

    /**
     * Copies {@code src} to {@code dst}, replacing it.
     */
    public static void copy(File src, File dst) throws IOException {
        // dst is opened only after src opens, so a missing src throws before dst is created or
        // truncated; the nested finally blocks close each stream even if the other fails.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at end of stream; only the len bytes actually read are written.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The file system path behind a file or media URI; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file URI already carries its path; any other URI is queried for the DATA column and
        // its first row is used.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            // A null cursor (no provider) or an empty result falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
