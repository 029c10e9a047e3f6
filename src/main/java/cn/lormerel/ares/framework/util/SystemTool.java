/*
 * Static helpers that read the app's package data through PackageManager, query running processes
 * through ActivityManager, and wrap clipboard, browser, window, keyboard and parcel-size calls.
 * The methods hold no shared state and can be called in any order. The keyboard helpers resolve a
 * window token from an Activity and pass it to the token overload, which hides the keyboard
 * through the application instance's input method service.
 */
package cn.lormerel.ares.framework.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.lormerel.ares.framework.LormeRelApplication;

import java.util.List;

/**
 * Device and application helpers.
 */
public class SystemTool {

    /**
     * Extras larger than this are refused before starting an activity (the binder transaction
     * limit is about 1 MB, shared by the whole process).
     */
    private static final int MAX_BUNDLE_SIZE = 500 * 1024;

    /**
     * Reads versionName from the app's own PackageInfo, or returns an empty string if the package
     * manager reports the package as not found.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Does the same lookup as the version name and returns versionCode, or 0 when the package is
     * not found.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The distribution channel from the application meta-data "CHANNEL"; null when missing.
     */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is required, because without it the returned ApplicationInfo has no
            // metaData bundle and this method would always return null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get("CHANNEL") == null) {
                return null;
            }
            // Bundle.get returns an Object, so toString also covers meta-data that the manifest
            // parser stored as a number; a value of 1001 gives "1001".
            return info.metaData.get("CHANNEL").toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isMISystem() {
        // Delegates the check entirely to MiuiRomUtils.
        return MiuiRomUtils.isMIUI();
    }

    /**
     * Huawei's EMUI, known by its system property.
     */
    public static boolean isEMUI() {
        // Any non-empty value of this system property counts as a match.
        return !StringUtils.isEmpty(MiuiRomUtils.getSystemProperty("ro.build.version.emui"));
    }

    /**
     * Whether the calling process is the app's main process (named like the package).
     */
    public static boolean inMainProcess_Pro(Context context) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If there is no ActivityManager or no process list, the method cannot tell and returns
        // true, which is also what it returns when its own pid is absent from the list.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid) {
                // Only an exact match with the package name counts, so a process named
                // "pkg:remote" for package "pkg" gives false.
                return packageName.equals(info.processName);
            }
        }
        return true;
    }

    /**
     * Whether no process of the app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A missing list means no process of the app is reported in the foreground, so the app
        // counts as in the background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A process counts only when its importance is exactly IMPORTANCE_FOREGROUND and one
            // of the packages it hosts is this app; visible or service-level processes leave the
            // result true.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.pkgList != null) {
                for (String pkg : info.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void copyTextToBoard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null, and only the plain text is placed on the primary clip, replacing
        // what was there.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void openExternalBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browsable category limits resolution to activities that declare it; if none match,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    public static void hideStatusBar(Activity activity) {
        // Passing the flag as both value and mask turns FLAG_FULLSCREEN on without changing any
        // other window flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideKeyBoard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // When no view has focus, the decor view still supplies the window's token, so the
            // keyboard can be hidden after focus is lost.
            focus = activity.getWindow().getDecorView();
        }
        hideKeyBoard(focus.getWindowToken());
    }

    public static void hideKeyBoard(IBinder windowToken) {
        // A view that is not attached has no token, so there is nothing to hide the keyboard from.
        if (windowToken == null) {
            return;
        }
        // The input method service comes from the application instance, so this overload needs
        // only a token and no Context.
        InputMethodManager imm = (InputMethodManager) LormeRelApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(Context context, View view) {
        // showSoftInput acts on the view that holds focus, so focus is requested first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not explicitly ask for, so the
        // system may dismiss the keyboard on its own.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Whether the bundle is too large to pass to another activity.
     */
    public static boolean isBundleTooLarge(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        // The bundle is flattened into a pooled Parcel to measure the bytes it would need; for
        // example, 600 KB is 614400 bytes, which is above 512000, so the result is true. The
        // finally block returns the parcel to the pool even if writing throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize() > MAX_BUNDLE_SIZE;
        } finally {
            parcel.recycle();
        }
    }

    public static boolean isScreenLand(Context context) {
        // Compares only the current configuration's orientation, so square or undefined
        // orientations count as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
