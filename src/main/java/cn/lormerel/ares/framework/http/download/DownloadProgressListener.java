/*
 * Callback reporting bytes read against total length, and whether finished.
 */
package cn.lormerel.ares.framework.http.download;

public interface DownloadProgressListener {
    void progress(long read, long contentLength, boolean done);
}
