package cn.lormerel.ares.framework.oss.download;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

import java.io.File;

/**
 * Callbacks of one file download from OSS, keyed by the object key.
 */
public interface OSSFileDownloadCallback {

    void onStart(String objectKey);

    /**
     * @param progress percent done
     */
    void onProgress(String objectKey, int progress);

    /**
     * @param file the downloaded file
     */
    void onFinished(String objectKey, File file);

    void onError(String objectKey, ClientException clientException, ServiceException serviceException);
}
