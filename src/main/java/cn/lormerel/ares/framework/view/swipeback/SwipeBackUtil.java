package cn.lormerel.ares.framework.view.swipeback;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Window helpers for swipe-back.
 */
public class SwipeBackUtil {

    private SwipeBackUtil() {
    }

    /**
     * Makes the activity's window translucent, so the screen below is drawn while the content
     * slides away. The platform method is hidden, so it is reached by reflection; where it is
     * missing the window stays as it is.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        try {
            Class<?> translucentConversionListener = null;
            for (Class<?> clazz : Activity.class.getDeclaredClasses()) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListener = clazz;
                }
            }
            Method method;
            try {
                method = Activity.class.getDeclaredMethod("convertToTranslucent",
                        translucentConversionListener, android.app.ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } catch (NoSuchMethodException e) {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListener);
                method.setAccessible(true);
                method.invoke(activity, new Object[]{null});
            }
        } catch (Throwable t) {
            // not available on this platform version
        }
    }
}
