/*
 * Dumps the device's logcat output into a new timestamped text file on a background thread and
 * reports start, success or failure to a listener. sendLog stores the listener and runs
 * CollectLogTask on the shared thread pool. The task calls the listener's start hook, runs saveLog
 * in the background, then reports the file or its absence. saveLog writes the logcat dump, then a
 * block of app, device, user and push details from buildLogBody, then clears the logcat buffer.
 * The singleton keeps the listener in a field that every task reads, so each sendLog call replaces
 * the listener that earlier tasks will notify.
 */
package cn.lormerel.ares.framework.log;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DeviceUuidFactory;
import cn.lormerel.ares.framework.util.SystemTool;

import com.lib_push.mi.MIPushManager;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogCollector {
    public static final String LOG_COLLECTOR_TAG = "LogCollector";
    public static final String LOG_TAG = "LormeRel";
    public static final String LOG_FILE_NAME = "log.txt";
    public final static String TAG = LogCollector.class.getSimpleName();
    private static LogCollector instance;

    /**
     * Taken from the application object when the singleton is built, and used by buildLogBody for
     * version and device id lookups.
     */
    private Context mContext = LormeRelApplication.getInstance();
    private CollectLogTask mTask;
    private CreateLogListener mSendLogListener;

    /**
     * Lines are buffered in memory and written to the file in chunks of this size, so a long dump
     * is never held in full.
     */
    private static final int MAX_LOG_LINES = 1000;
    private static final String LINE_SEPARATOR = "\r\n";

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static LogCollector getInstance() {
        if (null == instance) {
            instance = new LogCollector();
        }
        return instance;
    }

    /**
     * Returns at once; the result arrives later through the listener's callbacks.
     */
    public void sendLog(String savePath, CreateLogListener sendLogListener) {
        mSendLogListener = sendLogListener;
        mTask = new CollectLogTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savePath);
    }

    /**
     * @param savePath 日志文件所在目录
     * @return File:为内容储存的文件
     */
    private File saveLog(String savePath) {
        // Returns null when any IOException occurs, and CollectLogTask turns that null into
        // createLogFileFailed.
        File logFile = null;

        Process mLogcatProc = null;
        BufferedReader reader = null;
        FileOutputStream outStream = null;
        try {
            logFile = createLogFile(savePath);
            // The false flag truncates the file; createTempFile has just created it empty anyway.
            outStream = new FileOutputStream(logFile, false);
            String separator = "======================\r\n";
            StringBuilder log = new StringBuilder();

            // Runs logcat with -d so it dumps and exits, uses the threadtime format, and keeps
            // every level for the LogCollector tag plus error level from all tags.
            List<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("threadtime");
            commandLine.add(LOG_COLLECTOR_TAG + ":V");
            commandLine.add("*:E");

            mLogcatProc = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            // Holds a header string before the loop, and the loop appends before it reads, so the
            // header becomes the file's first line.
            String line = "Start collecting the log";
            int count = 0;
            do {
                log.append(line);
                log.append(LINE_SEPARATOR);
                ++count;
                // The flush happens once count exceeds the limit, so each chunk holds 1001 lines;
                // the first chunk is the header plus 1000 logcat lines, then count restarts at 0.
                if (MAX_LOG_LINES < count) {
                    outStream.write(log.toString().getBytes());
                    log.delete(0, log.length());
                    count = 0;
                }
                line = reader.readLine();
            } while (null != line);
            // Writes the leftover lines from the last partial chunk; when the dump ended right
            // after a flush the builder is empty and nothing is written.
            if (0 < log.length()) {
                outStream.write(log.toString().getBytes());
            }
            // Separates the logcat dump from the device information block written next.
            outStream.write((LINE_SEPARATOR + separator).getBytes());
            outStream.write(buildLogBody().getBytes());
            // Runs only after every write has succeeded; an IOException earlier skips it, so the
            // logcat buffer is kept for a retry.
            clearLogCache();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Save log failed", e);
            logFile = null;
        } finally {
            // Each close error is ignored so that the other resources are still released and the
            // logcat process is still destroyed.
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (null != mLogcatProc) {
                mLogcatProc.destroy();
            }
        }
        return logFile;
    }

    /**
     * Each label is left-justified in a 20-character field, so "Model:" is followed by 14 spaces
     * before its value. The last line has no trailing separator.
     */
    private String buildLogBody() {
        StringBuilder logBody = new StringBuilder();
        logBody.append(String.format("%-20s%s", "LormeRel Version:", SystemTool.getAppVersionName(mContext)));
        logBody.append(LINE_SEPARATOR);
        logBody.append(String.format("%-20s%s", "Client ID:", new DeviceUuidFactory(mContext).getDeviceUuid().toString()));
        logBody.append(LINE_SEPARATOR);
        logBody.append(String.format("%-20s%s", "User ID:", GlobalPreferences.getUserId()));
        logBody.append(LINE_SEPARATOR);
        logBody.append(String.format("%-20s%s", "Model:", android.os.Build.MODEL));
        logBody.append(LINE_SEPARATOR);
        logBody.append(String.format("%-20s%s", "Fingerprint:", android.os.Build.FINGERPRINT));
        logBody.append(LINE_SEPARATOR);
        String pushType, pushToken;
        // Picks the push provider from the stored OS type; any value other than HUAWEI or MI falls
        // through to the Umeng registration id.
        if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {
            pushType = "hwpush";
            pushToken = GlobalPreferences.getHuaweiPushToken();
        } else if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {
            pushType = "mipush";
            pushToken = MIPushManager.getInstance(LormeRelApplication.getInstance()).getRegId();
        } else {
            pushType = "umpush";
            pushToken = PushAgent.getInstance(LormeRelApplication.getInstance()).getRegistrationId();
        }
        logBody.append(String.format("%-20s%s", "Push Type:", pushType));
        logBody.append(LINE_SEPARATOR);
        logBody.append(String.format("%-20s%s", "Push Token:", pushToken));
        return logBody.toString();
    }

    /**
     * The name is log_, the yyyyMMdd_HHmmss time, an underscore, a random part added by
     * createTempFile, then .txt. Calls in the same second still get distinct files. An IOException
     * is thrown when the file cannot be created in savePath.
     */
    private File createLogFile(String savePath) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String logFileName = "log_" + timeStamp + "_";
        File storageDir = new File(savePath);
        File logFile = File.createTempFile(logFileName, ".txt", storageDir);
        return logFile;
    }

    /**
     * Runs logcat -c and waits for it to exit. Both output streams are drained on their own
     * threads so the child process cannot stall on a full pipe. A non-zero exit code and any
     * exception are only logged.
     */
    private void clearLogCache() {
        Process proc = null;
        List<String> comList2 = new ArrayList<String>();
        comList2.add("logcat");
        comList2.add("-c");
        try {
            proc = Runtime.getRuntime().exec(comList2.toArray(new String[comList2.size()]));
            StreamConsumer error = new StreamConsumer(proc.getErrorStream());
            StreamConsumer output = new StreamConsumer(proc.getInputStream());
            error.start();
            output.start();

            if (0 != proc.waitFor()) {
                Log.e(TAG, " clearLogCache proc.waitFor() != 0");
            }
        } catch (Exception e) {
            Log.e(TAG, "clearLogCache failed", e);
        } finally {
            try {
                proc.destroy();
            } catch (Exception e) {
                Log.e(TAG, "clearLogCache failed", e);
            }
        }
    }

    /**
     * Called from AsyncTask's onPreExecute and onPostExecute, which run on the main thread.
     */
    public interface CreateLogListener {
        void createLogFileStart();

        void createLogFileSuccess(File file);

        void createLogFileFailed();
    }

    /**
     * Reads the stream line by line until it ends. Lines are kept only when a list was given; the
     * one-argument constructor used in clearLogCache discards them.
     */
    class StreamConsumer extends Thread {
        InputStream is;
        List<String> list;

        StreamConsumer(InputStream is) {
            this.is = is;
        }

        StreamConsumer(InputStream is, List<String> list) {
            this.is = is;
            this.list = list;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (list != null)
                        list.add(line);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private class CollectLogTask extends AsyncTask<String, Void, File> {

        @Override
        protected void onPreExecute() {
            if (null != mSendLogListener) {
                mSendLogListener.createLogFileStart();
            }
        }

        @Override
        protected File doInBackground(String... params) {
            // params[0] is the savePath passed to sendLog.
            return saveLog(params[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            // A null file means saveLog failed.
            if (null != file) {
                if (null != mSendLogListener) {
                    mSendLogListener.createLogFileSuccess(file);
                }
            } else {
                if (null != mSendLogListener) {
                    mSendLogListener.createLogFileFailed();
                }
            }
        }
    }
}
