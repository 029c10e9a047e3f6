/*
 * Uploads one local file to a fixed OSS bucket under a given object key. upload builds a put
 * request and reports percent progress while the OSS client sends it asynchronously. It then hands
 * the ETag, or the client and service errors, to the callback. Every callback carries the object
 * key, so one callback can serve several uploads.
 */
package cn.lormerel.ares.framework.oss.upload;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * One upload of a local file to the app's OSS bucket under an object key.
 */
public class OSSUploadFile {

    private static final String TAG = "OSSUploadFile";
    static final String BUCKET_NAME = "mailchatoss";

    private final String mAccountUuid;
    private final OSSClient mOSSClient;
    private final String mObjectKey;
    private final String mLocalPath;

    public OSSUploadFile(Context context, String accountUuid, OSSClient ossClient, String objectKey, String localPath) {
        mAccountUuid = accountUuid;
        mOSSClient = ossClient;
        mObjectKey = objectKey;
        mLocalPath = localPath;
    }

    /**
     * Starts the upload; the callback gets the progress in percent, then the object's ETag or the
     * errors.
     */
    public void upload(final OSSFileUploadCallback callback) {
        PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, mObjectKey, mLocalPath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // A zero total size is skipped so the division cannot fail. For 512 of 2048 bytes
                // the result is 512*100/2048 = 25, computed in long before the cast.
                if (totalSize > 0) {
                    callback.onProgress(mObjectKey, (int) (currentSize * 100 / totalSize));
                }
            }
        });
        mOSSClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Only the ETag of the result is passed on.
                callback.onFinished(mObjectKey, result.getETag());
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // The failure is logged with the local path and the account before the callback
                // hears of it.
                Log.e(TAG, "upload of " + mLocalPath + " for account " + mAccountUuid + " failed");
                callback.onError(mObjectKey, clientException, serviceException);
            }
        });
    }
}
