/*
 * Glide data fetcher that downloads an avatar synchronously from OSS object storage. It uses the
 * AvatarInfo URL as the object key in a fixed bucket. The stream returned by loadData stays open
 * until Glide calls cleanup.
 */
package cn.lormerel.ares.framework.glide.extension.avatar;

import cn.lormerel.ares.framework.LormeRelApplication;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;

public class AvatarFetcher implements DataFetcher<java.io.InputStream> {

    private AvatarInfo mAvatarInfo;
    private InputStream mStream;

    public AvatarFetcher(AvatarInfo avatar) {
        mAvatarInfo = avatar;
    }

    /**
     * Glide calls this on a background thread, so the blocking getObject call does not stall the
     * UI; any failure reaches Glide as a thrown exception.
     */
    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // 构造请求访问OSS的请求SDK
        OSSClient ossClient = LormeRelApplication.getOSSClient();
        // 设定要获取的图片的bucket和object来实例化一个GetObjectRequest类，这个类封装了下载请求的参数
        GetObjectRequest get = new GetObjectRequest("mailchatoss", mAvatarInfo.mAvatarUrl);
        // 通过同步接口进行下载
        // 可以从result中获取到输入流
        GetObjectResult result = ossClient.getObject(get);
        // cleanup closes this stream.
        mStream = result.getObjectContent();
        return mStream;
    }

    @Override
    public void cleanup() {
        // The null check means cleanup does nothing if loadData failed, was never called, or
        // cleanup already ran.
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException ignored) {
            }
            mStream = null;
        }
    }

    @Override
    public String getId() {
        // The URL serves as the cache key, so two AvatarInfo objects with the same URL but
        // different names share cached data.
        return mAvatarInfo.mAvatarUrl;
    }

    @Override
    public void cancel() {

    }

}
