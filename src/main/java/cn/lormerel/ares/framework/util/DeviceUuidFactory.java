/*
 * The first constructor call in the process fixes one UUID in a static field. A saved id wins;
 * otherwise the id is derived from ANDROID_ID or made at random and then saved, so later instances
 * and later launches return the same value.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A stable id of this installation on this device, kept in the preferences "device_id.xml".
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * The ANDROID_ID that a known emulator bug gives every device; it is not used.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    /**
     * Volatile so that the unlocked null check sees a UUID fully written by another thread.
     */
    private static volatile UUID sUuid;

    public DeviceUuidFactory(Context context) {
        if (sUuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sUuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        sUuid = UUID.fromString(id);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        try {
                            if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId)) {
                                // A name-based UUID, so the same ANDROID_ID always gives the same
                                // UUID.
                                sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                sUuid = UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Falls back to a random id, which the save below still keeps.
                            sUuid = UUID.randomUUID();
                        }
                        // apply writes asynchronously; the static field already holds the value
                        // for this process.
                        prefs.edit().putString(PREFS_DEVICE_ID, sUuid.toString()).apply();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return sUuid;
    }
}
