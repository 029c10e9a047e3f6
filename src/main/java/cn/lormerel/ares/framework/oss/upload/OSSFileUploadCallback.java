/*
 * Callbacks for a single file upload, keyed by objectKey so one listener can tell several
 * concurrent uploads apart. Progress reports arrive through onProgress, and each upload ends in
 * onFinished, which also carries the server-side key, or in onError, which carries the client and
 * service exceptions.
 */
package cn.lormerel.ares.framework.oss.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface OSSFileUploadCallback {
    /**
     * 上传完成回调
     * @param objectKey      文件标识key
     * @param endpointObjectKey 文件在服务器key
     */
    void onFinished(String objectKey, String endpointObjectKey);

    /**
     * 上传进度回调
     * @param objectKey 文件标识key
     * @param progress 上传进度
     */
    void onProgress(String objectKey, int progress);

    /**
     * 上传失败回调
     * @param objectKey 文件标识key
     * @param clientException 客户端异常
     * @param serviceException 服务端异常
     */
    void onError(String objectKey, ClientException clientException, ServiceException serviceException);
}
