// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress codes recorded per attachment id. A running download reads the code of its attachment
 * after each step and stops once PROGRESS_CANCELED is recorded.
 */
public class GlobalVariable {
    public static final int PROGRESS_CANCELED = 1205;
    private static final Map<String, Integer> sProgress = new ConcurrentHashMap<String, Integer>();

    public static void recordProgress(String attachmentId, int progress) {
        sProgress.put(attachmentId, progress);
    }

    /**
     * The last code recorded for the attachment, or -1 when none is.
     */
    public static int getProgress(String attachmentId) {
        Integer progress = sProgress.get(attachmentId);
        return progress == null ? -1 : progress;
    }

    public static void clearProgress(String attachmentId) {
        sProgress.remove(attachmentId);
    }
}
