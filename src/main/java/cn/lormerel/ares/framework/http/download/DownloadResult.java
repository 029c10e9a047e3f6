/*
 * Holds a downloaded file and whether it already existed, in which case the downloader returned it
 * without writing anything.
 */
package cn.lormerel.ares.framework.http.download;

import java.io.File;

public class DownloadResult {

    public DownloadResult() {
    }

    public DownloadResult(File file) {
        this.file = file;
        this.isExist = isExist;
    }

    public DownloadResult(File file, boolean isExist) {
        this.file = file;
        this.isExist = isExist;
    }

    /**
     * 下载的文件
     */
    public File file;
    /**
     * 文件是否已存在
     */
    public boolean isExist;

}
