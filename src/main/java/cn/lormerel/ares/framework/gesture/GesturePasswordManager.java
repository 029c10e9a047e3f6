/*
 * Stores the pattern, the unlocked flag and the failed-check count in GlobalPreferences, not in
 * fields. startWatch registers lifecycle callbacks that count started activities. When the count
 * falls to zero and a pattern is set, the unlocked flag is cleared. A secured screen resumed while
 * that flag is false then launches the check screen through BaseActionManager.
 */
package cn.lormerel.ares.framework.gesture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.listener.ISecurityGesture;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.StringUtils;

/**
 * The gesture lock: the saved pattern, the count of failed checks, and whether the app is
 * unlocked. Once watching, the app locks when it goes to the background, and a secured screen
 * that comes to the front while locked asks for the pattern.
 */
public class GesturePasswordManager {

    private static GesturePasswordManager sInstance;

    /**
     * Started minus stopped activities; zero means none of the app's screens is visible.
     */
    private int mStartedActivities = 0;

    public static synchronized GesturePasswordManager getInstance() {
        if (sInstance == null) {
            sInstance = new GesturePasswordManager();
        }
        return sInstance;
    }

    /**
     * Whether a gesture password is set.
     */
    public boolean isGesture() {
        return !StringUtils.isEmpty(GlobalPreferences.getGesturePassword());
    }

    public void saveGesturePassword(String password) {
        GlobalPreferences.setGesturePassword(password);
    }

    public boolean verifyGesturePassword(String password) {
        // A null input never matches; otherwise this is plain string equality with the saved
        // value.
        return password != null && password.equals(GlobalPreferences.getGesturePassword());
    }

    public void setGesturePasswordUnlock(boolean unlock) {
        GlobalPreferences.setGestureUnlock(unlock);
    }

    public int getmCheckedGesturePasswordCount() {
        return GlobalPreferences.getCheckedGesturePasswordCount();
    }

    public void setmCheckedGesturePasswordCount(int count) {
        GlobalPreferences.setCheckedGesturePasswordCount(count);
    }

    /**
     * Starts watching the app's activities (the context must be the Application).
     */
    public void startWatch(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Counting starts rather than resumes means moving from one screen to
                        // another never drops the count to zero, because the next screen starts
                        // before the previous one stops.
                        mStartedActivities++;
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Checked on every resume, so the check screen keeps coming back until
                        // something sets the unlocked flag to true.
                        if (activity instanceof ISecurityGesture && isGesture()
                                && !GlobalPreferences.isGestureUnlock()) {
                            BaseActionManager.getInstance().actionGesturePasswordCheckActivity(activity);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // The clamp to zero covers a stop arriving for an activity that started
                        // before startWatch was called.
                        mStartedActivities--;
                        if (mStartedActivities <= 0) {
                            mStartedActivities = 0;
                            // A rotation stops and restarts the activity; without this test,
                            // rotating the only visible screen would lock the app.
                            if (isGesture() && !activity.isChangingConfigurations()) {
                                setGesturePasswordUnlock(false);
                            }
                        }
                    }

                    // These callbacks must be implemented but take no part in locking.
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }
}
