/*
 * Downloads one upgrade file at a time on a background thread and reports its progress to
 * registered listeners. launchDonwload adds the listener and, if no download is running, stores
 * the URL, tells UpgradeManager a download started and runs this object on a new thread. A call
 * made during a running download only adds its listener to that download. run() streams the body
 * into the path UpgradeManager chooses for the content length. Its finally block always drops all
 * listeners, clears the busy flag and tells UpgradeManager the download ended.
 */
package cn.lormerel.ares.upgrade;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class UpgradeDownloader implements Runnable {

    public interface DownloadListener {
        void onDownLoadStart(String downloadedApkPath);

        void onProgressUpdate(int total, int curProgrss);

        void onDownLoadFinish(String downloadedApkPath);

        void onDownLoadError(String downloadedApkPath);
    }

    private static String TAG = "UpgradeDownloader";
    private static UpgradeDownloader sInstance;
    private String mDownloadUrl;
    private UpgradeManager mUpgradeManager;
    private Context mContext;
    private AtomicBoolean mIsDownloading = new AtomicBoolean(false);

    /**
     * Copy-on-write lets the download thread iterate while other threads add listeners.
     */
    private List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();


    public static synchronized UpgradeDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradeDownloader();
        }
        return sInstance;
    }

    private UpgradeDownloader() {
        mUpgradeManager = UpgradeManager.getInstance();
        mContext = mUpgradeManager.getContext();
    }

    public synchronized boolean isDownloading() {
        return mIsDownloading.get();
    }

    public synchronized void launchDonwload(String downloadUrl, DownloadListener downloadListener) {
        if (downloadListener != null) {
            addListener(downloadListener);
        }

        // The flag is checked and set under this object's lock, so two launches can't both start a
        // thread.
        if (!mIsDownloading.get()) {
            mIsDownloading.set(true);
            mDownloadUrl = downloadUrl;
            UpgradeManager.getInstance().notifyStartDownloadUpgradeFile();
            new Thread(this).start();
        }
    }


    @Override
    public void run() {
        InputStream in = null;
        OutputStream out = null;

        String apkFilePath = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mDownloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int response = conn.getResponseCode();
            int contentLength = conn.getContentLength();
            Log.d(TAG, "response code=" + response);
            Log.d(TAG, "content length=" + contentLength);

            apkFilePath = mUpgradeManager.checkSizeAndReturnSaveFileDir(contentLength);

            // An empty path ends the run with no start, finish or error callback; the finally
            // block still resets state and signals the end.
            if (StringUtils.isEmpty(apkFilePath)) {
                return;
            }

            File apkFile = new File(apkFilePath);

            // an already complete file is reused, a partial one is discarded
            if (apkFile.exists()) {
                long fileLength = apkFile.length();
                // getContentLength returns -1 when the size is unknown, so an existing file never
                // matches and is replaced.
                if (fileLength == contentLength) {
                    notifyListenerFinish(apkFilePath);
                    return;
                }
                apkFile.delete();
            }

            notifyListenerStart(apkFilePath);

            out = new FileOutputStream(apkFile);

            in = conn.getInputStream();

            byte[] buff = new byte[1024];
            int readLength = 0;
            int curLength = 0;
            // Each read yields at most 1024 bytes, and listeners get the running total after every
            // read, e.g. 1024, 2048, 2500 for a 2500-byte body when reads fill the buffer.
            while ((readLength = in.read(buff)) != -1) {
                out.write(buff, 0, readLength);
                curLength += readLength;
                notifyListenerProgress(contentLength, curLength);
                Log.d(TAG, "downloading contentLength=" + contentLength + ", curLength=" + curLength);
            }
            // Closed before the finish callback so the written file is complete when listeners see
            // it; the quiet closes in finally cover the error paths.
            in.close();
            out.close();
            notifyListenerFinish(apkFilePath);
        } catch (Exception e) {
            // The path is null if the failure came before the save location was chosen.
            notifyListenerError(apkFilePath);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // Uses the same lock as launchDonwload, so for any launching thread, clearing the
            // listeners and resetting the flag happen as one step.
            synchronized (this) {
                clearListeners();
                mIsDownloading.set(false);
            }
            UpgradeManager.getInstance().notifyEndDownloadUpgradeFile();
        }
    }

    private void notifyListenerProgress(int total, int curProgress) {
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onProgressUpdate(total, curProgress);
        }
    }

    private void notifyListenerFinish(String downloadedApkPath) {
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onDownLoadFinish(downloadedApkPath);
        }
    }

    private void addListener(DownloadListener listener) {
        if (listener != null && !downloadListeners.contains(listener)) {
            downloadListeners.add(listener);
        }
    }

    private void clearListeners() {
        downloadListeners.clear();
    }

    private void notifyListenerStart(String downloadedApkPath) {
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onDownLoadStart(downloadedApkPath);
        }
    }

    private void notifyListenerError(String downloadedApkPath) {
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onDownLoadError(downloadedApkPath);
        }
    }
}
