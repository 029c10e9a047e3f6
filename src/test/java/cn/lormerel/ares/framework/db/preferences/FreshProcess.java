package cn.lormerel.ares.framework.db.preferences;

import java.lang.reflect.Field;

/** For tests: forgets cached singletons, as a new process would start without them. */
public final class FreshProcess {

    private FreshProcess() {
    }

    /** Forgets the Storage and its helper, and the named static fields ("Class#field"). */
    public static void forget(Object... classAndField) throws Exception {
        setNull(Storage.class, "sStorage");
        setNull(PreferencesDBOpenHelper.class, "preferencesDBOpenHelper");
        for (int i = 0; i < classAndField.length; i += 2) {
            setNull((Class<?>) classAndField[i], (String) classAndField[i + 1]);
        }
    }

    private static void setNull(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
