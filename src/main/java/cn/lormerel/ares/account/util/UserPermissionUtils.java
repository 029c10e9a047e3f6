/*
 * Checks one named permission on an account and, when it is denied, tells the user why with a
 * toast whose text is read through the application context. The boolean from the account is
 * returned unchanged, so callers can gate an action on it.
 */
package cn.lormerel.ares.account.util;

import android.content.Context;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.R;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.util.ToastUtil;

/**
 * 用户权限控制
 */

public class UserPermissionUtils {

    public static boolean hasGrant(Account account,String permissionEn){
        boolean hasPermission = account.getPermission(permissionEn);
        if(!hasPermission){
            // Stays null for permission_external and for any key not listed, so those denials show
            // no toast.
            String toastStr = null;
            // The application instance serves as context, so callers need not pass one.
            Context context = LormeRelApplication.getInstance();
            // A denied call with a null key would throw here, since switching on a null String
            // fails.
            switch (permissionEn){
                case "permission_send":
                    toastStr = context.getString(R.string.permission_deny_send_message);
                    break;
                case "permission_login":
                    toastStr = context.getString(R.string.account_forbid_login);
                    break;
                case "permission_group":
                    toastStr = context.getString(R.string.permission_deny_create_group);
                    break;
                case "permission_image":
                    toastStr = context.getString(R.string.permission_deny_send_images);
                    break;
                case "permission_file":
                    toastStr = context.getString(R.string.permission_deny_send_files);
                    break;
                case "permission_notice":
                    toastStr = context.getString(R.string.permission_deny_release_notice);
                    break;
                case "permission_external":
                    // No toast for this permission.
                    break;
            }
            if(toastStr!=null){
                ToastUtil.toast(toastStr);
            }
        }
        return hasPermission;
    }
}
