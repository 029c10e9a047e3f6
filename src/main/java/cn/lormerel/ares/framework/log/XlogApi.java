/*
 * Wraps the Mars xlog library. startXlog loads its native libraries, opens an appender that writes
 * to the xlog directory with a cache under the app's files directory, and routes Log calls through
 * Xlog. stopXlog closes the appender. The isStarted flag is set only after the whole start
 * sequence succeeds and is reset by stopXlog. generateXlog flushes pending output and returns the
 * file path for today. getLogStartPos and isGoodLogBuffer scan raw file bytes for a position where
 * a chain of well-formed records begins.
 */
package cn.lormerel.ares.framework.log;

import android.content.Context;

import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.PathUtil;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

public class XlogApi {
    public static final String TAG = XlogApi.class.getSimpleName();
    public static boolean isStarted = false;

    /**
     * Both branches open the appender with the same arguments; only console echo differs. Any
     * Throwable is caught and logged, including a failure to load the native libraries, and
     * isStarted then stays false.
     */
    public static void startXlog(Context context, boolean isDebug) {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");

            String LOG_PATH = PathUtil.getInstance().getXlogDir(context);
            String CACHE_PATH = context.getFilesDir().getAbsolutePath() + "/xlog";
            if (isDebug) {
                Xlog.appenderOpen(GlobalPreferences.getLogLevel(), 1, CACHE_PATH, LOG_PATH, "LormeRel", 0, null);
                Xlog.setConsoleLogOpen(true);
            } else {
                Xlog.appenderOpen(GlobalPreferences.getLogLevel(), 1, CACHE_PATH, LOG_PATH, "LormeRel", 0, null);
                Xlog.setConsoleLogOpen(false);
            }
            Log.setLogImp(new Xlog());

            isStarted = true;
        } catch (Throwable e) {
            Log.e(TAG, "XlogApi.startXlog() failed", e);
        }
    }

    public static void stopXlog() {
        Log.appenderClose();
        isStarted = false;
    }

    public static void setXlogLevel(int level) {
        Xlog.setLogLevel(level);
    }

    /**
     * The flush is synchronous, so buffered entries, including the device info line logged just
     * before, reach the file first. The path is built from today's date and is returned without
     * checking that the file exists. The call also records a "generate_xlog" analytics event.
     */
    public static File generateXlog(Context context) {
        Log.i(TAG, "设备信息【%s】", Log.getSysInfo());
        Log.appenderFlush(true);
        String date = DateTime.now().toString("yyyyMMdd");
        File xlogFile = new File(PathUtil.getInstance().getXlogDir(context), "LormeRel_" + date + ".xlog");
        MobclickAgent.onEvent(context, "generate_xlog");
        return xlogFile;
    }

    public static void decodeXlog(File file) {
        try {
            byte[] fileData = FileUtils.readFileToByteArray(file);
            int startPos = getLogStartPos(fileData, 2);
            if (-1 == startPos) return;
            do {

            } while (-1 != startPos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final int MAGIC_NO_COMPRESS_START = 0x03;
    private static final int MAGIC_COMPRESS_START = 0x04;
    private static final int MAGIC_COMPRESS_START1 = 0x05;
    private static final int MAGIC_END = 0x00;


    /**
     * Returns the first index that holds one of the three start bytes and begins count consecutive
     * valid records, or -1 when no such index exists.
     */
    private static int getLogStartPos(byte[] buffer, int count) {
        int pos;
        for (pos = 0; pos < buffer.length; ++pos) {
            if ((MAGIC_NO_COMPRESS_START == buffer[pos] || MAGIC_COMPRESS_START == buffer[pos] || MAGIC_COMPRESS_START1 == buffer[pos])
                    && isGoodLogBuffer(buffer, pos, count)) {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Each record is a 13-byte header, length payload bytes, and a one-byte end marker. Reaching
     * exactly the end of the buffer counts as valid, so a final record passes the chained check.
     */
    private static boolean isGoodLogBuffer(byte[] buffer, int offset, int count) {
        if (offset == buffer.length) {
            return true;
        }

        if (MAGIC_NO_COMPRESS_START == buffer[offset] || MAGIC_COMPRESS_START == buffer[offset] || MAGIC_COMPRESS_START1 == buffer[offset]) {

        } else {
            return false;
        }

        int HEADER_LEN = 13;
        int TAILER_LEN = 1;
        int CRYPT_KEY_LEN = 4;
        // Requires room for the header, the end byte and at least one more byte before the length
        // field is read.
        if (offset + HEADER_LEN + TAILER_LEN + 1 > buffer.length) {
            return false;
        }

        // Reads the big-endian length from bytes offset+5 to offset+8. With length 20 at offset 0,
        // the end marker must be at index 33 and the next record starts at 34.
        ByteBuffer bb = ByteBuffer.wrap(ArrayUtils.subarray(buffer, offset + HEADER_LEN - Integer.SIZE / Byte.SIZE - CRYPT_KEY_LEN, Integer.SIZE / Byte.SIZE));
        int length = bb.getInt();

        if (length < 0 || length > buffer.length - offset - HEADER_LEN - TAILER_LEN) {
            return false;
        }

        if (MAGIC_END != buffer[offset + HEADER_LEN + length]) {
            return false;
        }

        // When count is above 1, the record after this one must also be valid, checked recursively
        // with count reduced by one.
        if (1 < count && !isGoodLogBuffer(buffer, offset + HEADER_LEN + length + TAILER_LEN, count - 1)) {
            return false;
        }

        return true;
    }
}
