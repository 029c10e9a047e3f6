/*
 * Checks single runtime permissions and, when one is missing, leads the user toward granting it.
 * Each check method asks PermissionsManager whether the permission is held. If not, it either
 * shows an explanatory dialog whose positive button opens the app's permission settings, or starts
 * a request through showSystemPermissionsDialog. A denied request opens the same explanatory
 * dialog for that permission, so both paths end at settings when the user refuses. The
 * shouldFinish flag is passed along the whole chain and decides whether cancelling that dialog
 * finishes the host activity. PermissionsCallback reports only the outcome of the request path.
 */
package cn.lormerel.ares.framework.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.permissions.PermissionsManager;
import cn.lormerel.ares.framework.permissions.PermissionsResultAction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class PermissionsUtil {
    /**
     * These constants serve two roles. They are the strings passed to PermissionsManager, and they
     * are the keys that onDenied in showSystemPermissionsDialog compares against to choose a
     * dialog. A permission added here therefore needs a matching branch there.
     */
    public static final String sdcardPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String voicePermission = android.Manifest.permission.RECORD_AUDIO;
    /**
     * This covers coarse location only; a check against this constant says nothing about fine
     * location.
     */
    public static final String locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String callPhonePermission = Manifest.permission.CALL_PHONE;               // 拨打电话权限
    public static final String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;     // 读取手机状态权限
    public static final String readCallLogPermission = Manifest.permission.READ_CALL_LOG;           // 读取通话记录权限

    /**
     * Every settings jump uses this one request code, the vendor editor included, so
     * onActivityResult in the activity or fragment can recognize the return from settings by a
     * single value.
     */
    public static final int REQUEST_APP_SETTINGS = 1001;

    /**
     * 回调
     */
    public interface PermissionsCallback {
        /**
         * Called with the requested permission once PermissionsManager reports it granted. Both
         * methods are used only on the request path; when the check shows the explanatory dialog
         * instead, neither is called.
         */
        void onGranted(String permission);

        /**
         * Called for each denial after the matching explanatory dialog has been opened, and also
         * for permissions that have no dialog branch.
         */
        void onDenied(String permission);
    }


    /**
     * 通过Fragment进入到设置页
     */
    public static void actionToAppSettings(Fragment fragment) {
        // The "package:" URI points ACTION_APPLICATION_DETAILS_SETTINGS at this app's own details
        // page. getActivity() must be non-null, so the fragment has to be attached.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + fragment.getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Launched from the fragment so that the result, tagged REQUEST_APP_SETTINGS, goes to the
        // fragment's onActivityResult.
        fragment.startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    /**
     * 通过Activity进入到设置页
     */
    public static void actionToAppSettings(Activity activity) {
        // Opens the same page as the fragment overload, but the result goes to the activity.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }


    /**
     * 跳转到miui的权限管理页面
     */
    public static void gotoMiuiPermission(Fragment fragment) {
        // Targets the vendor permission editor by explicit component. If no such activity is
        // installed, starting it throws ActivityNotFoundException, and the catch falls back to the
        // standard app details page.
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.setComponent(componentName);
            // The editor reads the package to show from this extra.
            intent.putExtra("extra_pkgname", fragment.getActivity().getPackageName());
            fragment.startActivityForResult(intent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }

    /**
     * The activity variant of the same editor jump, with the same fallback to the standard details
     * page.
     */
    public static void gotoMiuiPermission(Activity activity) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.setComponent(componentName);
            intent.putExtra("extra_pkgname", activity.getPackageName());
            activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(activity);
        }
    }

    /**
     * 跳转到魅族的权限管理系统
     */
    private static void gotoMeizuPermission(Fragment fragment) {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", "cn.lormerel.ares.framework");
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }

    /**
     * 华为的权限管理页面
     */
    private static void gotoHuaweiPermission(Fragment fragment) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }


    /**
     * 检测Sd卡权限
     */
    public static boolean checkSdcardPermissions(Activity activity, Fragment fragment,
                                                 boolean isShowMyPermissionsDialog,
                                                 boolean shouldFinish, PermissionsCallback callback) {
        // Returns true only when the permission is already held. A false return means a dialog or
        // request has started, and the outcome arrives later through the callback or the settings
        // screen.
        boolean havePermissions = true;
        if (!isHaveSdcardPermissions(activity)) {
            // Android reports a rationale as due after an earlier refusal without "don't ask
            // again"; if the caller allows it, the app's own dialog then explains and offers
            // settings. On a first request, or after "don't ask again", no rationale is reported
            // and the request path runs; a denial there still opens the same dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    sdcardPermission) && isShowMyPermissionsDialog) {
                // This path never touches the callback, so a caller that relies on onDenied hears
                // nothing when the explanatory dialog is chosen.
                showAskSdcardPermissionsDialog(activity, fragment, shouldFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, sdcardPermission, shouldFinish, callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }

    /**
     * 检测定位权限
     */
    public static boolean checkLocationPermissions(Activity activity, Fragment fragment,
                                                   boolean isShowMyPermissionsDialog,
                                                   boolean shouldFinish, PermissionsCallback callback) {
        // Same decision as the storage check, for coarse location.
        boolean havePermissions = true;
        if (!isHaveLocationPermissions(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    locationPermission) && isShowMyPermissionsDialog) {
                showAskLocationPermissionsDialog(activity, fragment, shouldFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, locationPermission, shouldFinish, callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }

    /**
     * 检测读取通话记录权限
     */
    public static boolean checkIsHaveReadCallLogPermissions(Activity activity,Fragment fragment,
                                              boolean isShowMyPermissionsDialog,
                                              boolean shouldFinish, PermissionsCallback callback){
        // Same decision for the call log permission; a denial on the request path opens the call
        // log dialog.
        boolean havePermissions = true;
        if(!isHaveReadCallLogPermissions(activity)){
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    readCallLogPermission) && isShowMyPermissionsDialog){
                showAskReadCallLogStatePermissionsDialog(activity,fragment,shouldFinish);
            }else {
                showSystemPermissionsDialog(activity,fragment, readCallLogPermission,shouldFinish,callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }
    /**
     * 检测录音权限
     */
    public static boolean checkVoiceRecordPermissions(Activity activity, Fragment fragment,
                                                      boolean isShowMyPermissionsDialog,
                                                      boolean shouldFinish, PermissionsCallback callback) {
        // With isShowMyPermissionsDialog false this always takes the request path, even after
        // earlier refusals, and the dialog then appears only if the request is denied.
        boolean havePermissions = true;
        if (!isHaveVoiceRecordPermissions(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    voicePermission) && isShowMyPermissionsDialog) {
                showAskVoiceRecordPermissionsDialog(activity, fragment, shouldFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, voicePermission, shouldFinish, callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }


    /**
     * 检测获取设备标识权限
     */
    public static boolean checkReadPhoneStatePermissions(Activity activity, Fragment fragment,
                                                      boolean isShowMyPermissionsDialog,
                                                      boolean shouldFinish, PermissionsCallback callback) {
        // When the permission is held, the caller can go ahead at once: nothing is shown and the
        // callback is not called.
        boolean havePermissions = true;
        if (!isHaveReadPhoneStatePermissions(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    readPhoneStatePermission) && isShowMyPermissionsDialog) {
                showAskReadPhoneStatePermissionsDialog(activity, fragment, shouldFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, readPhoneStatePermission, shouldFinish, callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }

    /**
     * 检测拨打电话权限
     */
    public static boolean checkCallPhonePermissions(Activity activity, Fragment fragment,
                                                      boolean isShowMyPermissionsDialog,
                                                      boolean shouldFinish, PermissionsCallback callback) {
        // Returns false even when the request will end up granted, so work that needs the
        // permission belongs in PermissionsCallback.onGranted.
        boolean havePermissions = true;
        if (!isHaveCallPhonePermissions(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    callPhonePermission) && isShowMyPermissionsDialog) {
                showAskCallPhoneStatePermissionsDialog(activity, fragment, shouldFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, callPhonePermission, shouldFinish, callback);
            }
            havePermissions = false;
        }
        return havePermissions;
    }

    /**
     * 检测是否获取手机识别权限
     */
    private static boolean isHaveReadPhoneStatePermissions(Activity activity) {
        // This one is private, so outside callers reach phone state only through
        // checkReadPhoneStatePermissions.
        return PermissionsManager.getInstance().hasPermission(activity,
                readPhoneStatePermission);
    }

    /**
     * 检测Sdcard是否获取权限
     */
    public static boolean isHaveSdcardPermissions(Activity activity) {
        // Each has-check delegates to PermissionsManager with the matching constant, shows nothing
        // and starts no request.
        return PermissionsManager.getInstance().hasPermission(activity,
                sdcardPermission);
    }

    /**
     * 检测是否有定位权限
     */
    public static boolean isHaveLocationPermissions(Activity activity) {
        return PermissionsManager.getInstance().hasPermission(activity,
                locationPermission);
    }

    /**
     * 检测是否有录音权限
     */
    public static boolean isHaveVoiceRecordPermissions(Activity activity) {
        return PermissionsManager.getInstance().hasPermission(activity,
                voicePermission);
    }

    /**
     * 检测是否有电话权限
     */
    public static boolean isHaveCallPhonePermissions(Activity activity) {
        return PermissionsManager.getInstance().hasPermission(activity,
                callPhonePermission);
    }

    /**
     * 检测是否有读取通话记录权限
     */
    public static boolean isHaveReadCallLogPermissions(Activity activity){
        return PermissionsManager.getInstance().hasPermission(activity,
                readCallLogPermission);
    }

    /**
     * 弹窗提示用户获取Sdcard权限
     */
    public static void showAskSdcardPermissionsDialog(final Activity activity,
                                                      Fragment fragment, boolean shouldFinish) {
        // All explanatory dialogs share this title and the settings and cancel labels; only the
        // message resource differs per permission.
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_sdcard_message);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity, fragment,
                dialogTitle, dialogMessage, sureLabel, cancleLabel, shouldFinish);
    }

    /**
     * 提示用户获取手机标识权限
     */
    private static void showAskReadPhoneStatePermissionsDialog(Activity activity, Fragment fragment,
                                                               boolean shouldFinish) {
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_read_phone_state);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity, fragment,
                dialogTitle, dialogMessage, sureLabel, cancleLabel, shouldFinish);
    }

    /**
     * 弹窗提示用户获取定位权限
     */
    public static void showAskLocationPermissionsDialog(final Activity activity,
                                                        Fragment fragment, boolean shouldFinish) {
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_location_message);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity, fragment,
                dialogTitle, dialogMessage, sureLabel, cancleLabel, shouldFinish);
    }

    /**
     * 弹窗提示用户获取录音权限
     */
    public static void showAskVoiceRecordPermissionsDialog(final Activity activity,
                                                           Fragment fragment, boolean shouldFinish) {
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_voice_message);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity, fragment,
                dialogTitle, dialogMessage, sureLabel, cancleLabel, shouldFinish);
    }

    /**
     * 弹窗提示用户获取电话权限
     */
    private static void showAskCallPhoneStatePermissionsDialog(final Activity activity,
                                                               Fragment fragment, boolean shouldFinish) {
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_call_phone_state);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity,fragment,
                dialogTitle,dialogMessage,sureLabel,cancleLabel, shouldFinish);
    }

    /**
     * 弹窗提示用户获取通话记录权限
     */
    public static void showAskReadCallLogStatePermissionsDialog(final Activity activity,
                                                               Fragment fragment, boolean shouldFinish) {
        final String dialogTitle = activity.getString(R.string.dialog_permissions_tips);
        final String dialogMessage = activity.getString(R.string.dialog_permissions_ask_read_call_phone_log_state);
        final String sureLabel = activity.getString(R.string.dialog_to_set);
        final String cancleLabel = activity.getString(R.string.dialog_cancel);
        askPermissionsDialog(activity, fragment,
                dialogTitle, dialogMessage, sureLabel, cancleLabel, shouldFinish);
    }

    /**
     * 设置获取权限的弹窗
     */
    private static void askPermissionsDialog(final Activity activity, final Fragment fragment,
                                             final String dialogTitle,
                                             final String dialogContent,
                                             final String sureLabel,
                                             final String cancleLabel,
                                             final boolean shouldFinish) {
        // The positive button opens settings: the vendor editor when MiuiRomUtils.isMIUI() is
        // true, otherwise the standard details page. The negative button dismisses the dialog and,
        // with shouldFinish, also finishes the host activity.
        showDialog(activity,
                dialogTitle,
                dialogContent,
                sureLabel,
                cancleLabel,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A non-null fragment takes precedence over the activity for launching
                        // settings, so the settings result is delivered to the fragment.
                        if (fragment != null) {
                            if (MiuiRomUtils.isMIUI()) {
                                gotoMiuiPermission(fragment);
                            } else {
                                actionToAppSettings(fragment);
                            }
                        } else {
                            if (MiuiRomUtils.isMIUI()) {
                                gotoMiuiPermission(activity);
                            } else {
                                actionToAppSettings(activity);
                            }
                        }
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        if (shouldFinish) {
                            if (fragment != null) {
                                // getActivity() must be non-null here, so the fragment has to
                                // still be attached when the cancel button is pressed.
                                fragment.getActivity().finish();
                            } else {
                                activity.finish();
                            }
                        }
                    }
                });
    }

    /**
     * 设置获取权限的弹窗
     */
    private static void askPermissionsDialog(final Fragment fragment,
                                             final String dialogTitle,
                                             final String dialogContent,
                                             final String sureLabel,
                                             final String cancleLabel) {
        showDialog(fragment.getActivity(),
                dialogTitle,
                dialogContent,
                sureLabel,
                cancleLabel,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        actionToAppSettings(fragment);
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 调起系统权限弹窗
     */
    public static void showSystemPermissionsDialog(final Activity activity,
                                                   final Fragment fragment,
                                                   @NonNull final String permission,
                                                   final boolean shouldFinish,
                                                   final PermissionsCallback callback) {
        // The request always goes through the activity, even when a fragment is given; the
        // fragment only affects where a later settings screen delivers its result.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity,
                new String[]{permission}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        // onGranted has no argument, so the outer permission is what gets logged
                        // and passed to the callback.
                        MLog.d("已获得" + permission + "权限");
                        if (callback != null) {
                            callback.onGranted(permission);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        // This permission parameter shadows the outer one. It is the permission
                        // PermissionsManager reports as denied, and it is what selects the dialog
                        // below.
                        MLog.d("没有获得" + permission + "权限");
                        // Matched by equals against the class constants. For example, if
                        // RECORD_AUDIO is denied, the voice dialog opens and then
                        // onDenied(RECORD_AUDIO) is called. A permission not listed here gets no
                        // dialog but still reaches the callback.
                        if (permission.equals(PermissionsUtil.sdcardPermission)) {
                            PermissionsUtil.showAskSdcardPermissionsDialog(activity,
                                    fragment, shouldFinish);
                        } else if (permission.equals(PermissionsUtil.voicePermission)) {
                            PermissionsUtil.showAskVoiceRecordPermissionsDialog(activity,
                                    fragment, shouldFinish);
                        } else if (permission.equals(PermissionsUtil.locationPermission)) {
                            PermissionsUtil.showAskLocationPermissionsDialog(activity,
                                    fragment, shouldFinish);
                        } else if (permission.equals(PermissionsUtil.callPhonePermission)) {
                            PermissionsUtil.showAskCallPhoneStatePermissionsDialog(activity,
                                    fragment, shouldFinish);
                        } else if (permission.equals(PermissionsUtil.readPhoneStatePermission)) {
                            PermissionsUtil.showAskReadPhoneStatePermissionsDialog(activity,
                                    fragment, shouldFinish);
                        } else if (permission.equals(PermissionsUtil.readCallLogPermission)) {
                            PermissionsUtil.showAskReadCallLogStatePermissionsDialog(activity, fragment,
                                    shouldFinish);
                        }
                        // Runs for every denial, matched or not, after the dialog call above.
                        if (callback != null) {
                            callback.onDenied(permission);
                        }
                    }
                });
    }

    /**
     * 自定义弹窗
     */
    public static MaterialDialog showDialog(
            Activity activity,
            String dialogTitle,
            String dialogContent,
            @NonNull String sureLabel,
            @NonNull String cancleLabel,
            @NonNull MaterialDialog.SingleButtonCallback callbackPositive,
            @NonNull MaterialDialog.SingleButtonCallback callbackNegative) {

        // Builds and shows the dialog in one chain and returns it so callers can dismiss it.
        // canceledOnTouchOutside(true) lets a touch outside close it without pressing either
        // button, so neither callback runs: there is no settings jump, and shouldFinish is not
        // applied.
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(dialogTitle)
                .content(dialogContent)
                .positiveText(sureLabel)
                .negativeText(cancleLabel)
                .canceledOnTouchOutside(true)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative)
                .show();
        return dialog;
    }


}
