package cn.lormerel.ares.framework.permissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The answer to a permission request: {@link #onGranted()} once every asked permission is
 * granted, or {@link #onDenied(String)} for the first one refused.
 */
public abstract class PermissionsResultAction {

    private final Set<String> mPermissions = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    synchronized void registerPermissions(Collection<String> permissions) {
        mPermissions.addAll(permissions);
    }

    /**
     * Takes the answer for one permission; true when this action is finished (all granted, or
     * one denied) and need not hear about more permissions.
     */
    synchronized boolean onResult(String permission, boolean granted) {
        if (!mPermissions.remove(permission)) {
            return false;
        }
        if (!granted) {
            onDenied(permission);
            return true;
        }
        if (mPermissions.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
