/*
 * Downloads a file over HTTP with Retrofit and RxJava, saves it under a directory and reports the
 * outcome to a caller's ResourceObserver, optionally also showing progress in a system
 * notification and through a ProgressListener. getInstance returns a new object each time, so the
 * notification fields, the show flag and the listener belong to one helper. downloadFile sets the
 * show flag before the request starts, and both the flatMap step and progress read it later. Each
 * request gets a fresh OkHttp client whose download interceptor receives this instance as its
 * DownloadProgressListener, plus a Cookie header when one was given.
 */
package cn.lormerel.ares.framework.http.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Acts as its own DownloadProgressListener: progress turns byte counts into notification updates
 * and ProgressListener calls.
 */
public class RxDownloadUtils implements DownloadProgressListener {
    /**
     * Receives percentage updates posted to the Android main thread; while null, progress posts
     * nothing.
     */
    private ProgressListener progressObserver;
    // 通知栏工具
    NotificationManager mNotificationManager;
    /**
     * Both notification objects are built by initNotification and stay null until then, which
     * updateNotification checks before using them.
     */
    NotificationCompat.Builder mNotifyBuilder;
    // 通知栏id在原基础上加一，避免覆盖或者被覆盖
    private int mNotifyId;
    /**
     * Last percentage passed to updateNotification, reset to 0 whenever a notification is created.
     */
    private int mDownloadProgress;
    // 默认不显示通知栏
    private boolean mIsShowNotification = false;
    /**
     * When non-empty, sent as a Cookie header on every request made through this instance.
     */
    private String mCookie;

    private RxDownloadUtils() {
    }

    private RxDownloadUtils(String cookie) {
        mCookie = cookie;
    }

    /**
     * Returns a new instance on each call rather than a shared one, so separate downloads keep
     * separate notification and listener state.
     */
    public static RxDownloadUtils getInstance() {
        return new RxDownloadUtils();
    }

    public static RxDownloadUtils getInstance(String cookie) {
        return new RxDownloadUtils(cookie);
    }

    /**
     * 创建Retrofit对象
     *
     * @return Retrofit对象
     */
    private Retrofit getRetrofit(String baseUrl) {
        // Passes this instance to the interceptor as its DownloadProgressListener, tying this
        // client to this object's notification and listener.
        DownloadInterceptor interceptor = new DownloadInterceptor(this);
        // Connect, read and write timeouts are 25 seconds each; a read that stalls past that
        // throws inside the flatMap step and reaches onError.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS);

        builder.addInterceptor(interceptor);

        // A null or empty cookie adds no interceptor at all.
        if (!TextUtils.isEmpty(mCookie)) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // addHeader appends to the copied request, so any Cookie header already
                    // present is kept and a second one is added.
                    Request.Builder builder = chain.request().newBuilder();
                    builder.addHeader("Cookie", mCookie);
                    return chain.proceed(builder.build());
                }
            });
        }

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * A full GET is issued only to read Content-Disposition, and the body is closed unread. The
     * consumer receives "" when the header is absent. An unparseable link returns without calling
     * the consumer.
     */
    public void getFileName(String downloadLink, final Consumer<String> consumer) {
        String baseUrl = null;
        try {
            URI url = new URI(downloadLink);
            baseUrl = url.getScheme() + "://" + url.getHost() + "/";
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (baseUrl == null) {
            return;
        }
        String urlSuffix = downloadLink.replace(baseUrl, "");
        RetrofitApi downloadService = getRetrofit(baseUrl).create(RetrofitApi.class);
        // Subscribing below starts the request; the response is used only for its headers.
        downloadService.downloadFile(urlSuffix)
                .flatMap(new Function<retrofit2.Response<ResponseBody>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(retrofit2.Response<ResponseBody> responseBodyResponse) {
                        String contentDisposition = responseBodyResponse.headers().get("Content-Disposition");
                        // Closed before the header is parsed so the streamed connection is
                        // released even though the body is never read.
                        IOUtils.closeQuietly(responseBodyResponse.body());
                        if (TextUtils.isEmpty(contentDisposition)) {
                            return Observable.just("");
                        }
                        // Strips the attachment prefix and the quotes, so attachment;
                        // filename="r.pdf" gives r.pdf; a header in any other form passes through
                        // largely unchanged before lastPathSegment.
                        String fileName = contentDisposition.replace("attachment; filename=", "").replace("\"", "");
                        return Observable.just(lastPathSegment(fileName));
                    }
                }).compose(RxUtils.<String>observableToMain()).subscribe(new ResourceObserver<String>() {
            @Override
            public void onNext(String fileName) {
                try {
                    // Exceptions thrown by the consumer are printed and swallowed, so they do not
                    // reach onError.
                    consumer.accept(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable e) {
                if (!isDisposed()) {
                    dispose();
                }
            }

            @Override
            public void onComplete() {
                if (!isDisposed()) {
                    dispose();
                }
            }
        });
    }

    /**
     * 下载文件，可选择是否开启通知栏通知；未指定文件名时从Content-Disposition头信息或下载链接中获取
     *
     * @param downloadLink     完整下载链接
     * @param fileName         文件名，最好加上后缀，不要可传null
     * @param showNotification 是否显示通知栏下载进度
     * @param observer         回调观察者
     */
    public void downloadFile(String downloadLink, String fileName, boolean showNotification,
                             ResourceObserver observer) {
        // Stored on the instance and read later by the flatMap step and by progress, so it applies
        // to everything this instance downloads until it is set again.
        mIsShowNotification = showNotification;
        startDownloadFile(downloadLink, fileName, GlobalConstants.DOCUMENT_DIR, observer);
    }

    /**
     * 下载文件(不开启通知栏通知)，未指定文件名时从Content-Disposition头信息或下载链接中获取
     *
     * @param downloadLink 完整下载链接
     * @param fileName     文件名，最好加上后缀，不要可传null
     * @param observer     回调观察者
     */
    public void downloadFile(String downloadLink, String fileName, ResourceObserver observer) {
        // Clears the flag so that a notification enabled by an earlier call on this instance is
        // not shown.
        mIsShowNotification = false;
        startDownloadFile(downloadLink, fileName, GlobalConstants.DOCUMENT_DIR, observer);
    }

    /**
     * 下载文件
     *
     * @param downloadLink  完整下载链接
     * @param finalFileName 文件名
     * @param savePath      文件保存的基础路径，不包括文件名
     * @param observer      回调观察者
     */
    public void startDownloadFile(String downloadLink, final String finalFileName, final String savePath,
                                   final ResourceObserver observer) {
        String baseUrl = null;
        try {
            URI url = new URI(downloadLink);
            // If the rebuilt base does not occur in the link, for example when the link carries a
            // port, replace leaves the whole link as the suffix, and Retrofit uses an absolute
            // @Url as given.
            baseUrl = url.getScheme() + "://" + url.getHost() + "/";
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (baseUrl == null) {
            // A parse failure sends an IllegalArgumentException holding the link to the observer,
            // if there is one, and no request is made.
            if (observer != null) {
                observer.onError(new IllegalArgumentException(downloadLink));
            }
            return;
        }
        String urlSuffix = downloadLink.replace(baseUrl, "");
        RetrofitApi downloadService = getRetrofit(baseUrl).create(RetrofitApi.class);
        downloadService.downloadFile(urlSuffix)
                .flatMap(new Function<retrofit2.Response<ResponseBody>, ObservableSource<DownloadResult>>() {
                    @Override
                    public ObservableSource<DownloadResult> apply(retrofit2.Response<ResponseBody> responseBodyResponse)
                            throws Exception {
                        String fileName = finalFileName;
                        if (TextUtils.isEmpty(fileName)) {
                            String contentDisposition = responseBodyResponse.headers().get("Content-Disposition");
                            // Without a Content-Disposition header, replace throws
                            // NullPointerException, and the catch turns that into the fallback to
                            // the link's last segment.
                            try {
                                fileName = lastPathSegment(contentDisposition.replace("attachment; filename=", "").replace(
                                        "\"", ""));
                            } catch (Exception e) {
                                fileName = getFileNameByUrl(downloadLink);
                            }
                            // Also covers a header that reduces to an empty name, for example one
                            // ending in '/' or naming '.' or '..'.
                            if (TextUtils.isEmpty(fileName)) {
                                fileName = getFileNameByUrl(downloadLink);
                            }
                        }
                        // 判断是否开启提示栏下载
                        if (mIsShowNotification) {
                            // Created only here, once the name is resolved, so the notification
                            // title is the final file name.
                            initNotification(fileName);
                        }
                        // An existing regular file with that name is returned as-is with isExist
                        // true, and the response body is closed unread.
                        File file = new File(savePath, fileName);
                        if (file.exists() && file.isFile()) {
                            IOUtils.closeQuietly(responseBodyResponse.body());
                            return Observable.fromArray(new DownloadResult(file, true));
                        }
                        // 创建文件
                        File newFile = FileUtil.createFile(savePath, fileName);
                        // The whole body is streamed to disk on the IO side before the result is
                        // emitted. A write failure goes to onError after the sink is closed and
                        // the partial file is deleted.
                        ResponseBody body = responseBodyResponse.body();
                        BufferedSink sink = null;
                        try {
                            // writeAll reads the streamed body to its end, so this call blocks for
                            // the whole transfer.
                            sink = Okio.buffer(Okio.sink(newFile));
                            sink.writeAll(body.source());
                            // Closed inside the try so that a failing final flush also deletes the
                            // partial file.
                            sink.close();
                        } catch (Exception e) {
                            IOUtils.closeQuietly(sink);
                            newFile.delete();
                            // Rethrown so that the flatMap step turns it into onError for the
                            // caller's observer.
                            throw e;
                        } finally {
                            // The body is closed on every path, whether or not writing succeeded.
                            IOUtils.closeQuietly(body);
                        }

                        // The one-argument constructor leaves isExist false, matching a file that
                        // was just written.
                        return Observable.fromArray(new DownloadResult(newFile));

                    }
                }).compose(RxUtils.<DownloadResult>observableToMain())
                .subscribe(new ResourceObserver<DownloadResult>() {
                    @Override
                    public void onNext(DownloadResult result) {
                        // The outer observer only forwards, so with a null caller observer the
                        // download still runs but reports nothing.
                        if (observer != null) {
                            observer.onNext(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (observer != null) {
                            observer.onError(e);
                        }
                        if (!isDisposed()) {
                            dispose();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (observer != null) {
                            observer.onComplete();
                        }
                        if (!isDisposed()) {
                            dispose();
                        }
                    }
                });
    }

    /**
     * 设置进度监听
     */
    public void setProgressListener(ProgressListener progressObserver) {
        // Can be set before or during a download; each posted update reads the current value when
        // it runs on the main thread.
        this.progressObserver = progressObserver;
    }

    /**
     * 下载进度回调
     */
    @Override
    public void progress(final long read, final long contentLength, boolean done) {

        // Notification updates run on whichever thread calls progress; only the listener call is
        // moved to the main thread.
        if (mIsShowNotification) { // 开启了通知栏显示
            if (done) { // 下载完成
                // done forces 100 whatever the counts are, and updateNotification shows it unless
                // 100 was already recorded.
                updateNotification(100);
            } else {
                // A zero or unknown (-1) length is skipped. For example, 512 read of 2048
                // gives 25.
                if (contentLength > 0) {
                    // Computed in long before the cast, so read * 100 does not overflow int for
                    // files larger than about 21 million bytes.
                    updateNotification((int) (read * 100 / contentLength));
                }
            }
        }

        // 执行回调
        if (progressObserver == null) {
            return;
        }

        // Observable.empty emits no items and only completes, so onNext never runs; observeOn
        // moves that completion, and with it the listener call, to the Android main thread.
        Observable.empty().observeOn(AndroidSchedulers.mainThread()).subscribe(new ResourceObserver<Object>() {
            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {
                if (!isDisposed()) {
                    dispose();
                }
            }

            @Override
            public void onComplete() {
                // Checked again because the listener may be cleared between posting and running.
                if (progressObserver != null) {
                    // The percentage is recomputed here even when done is true, so it reflects the
                    // bytes actually read rather than a fixed 100, unless the length is zero or unknown.
                    progressObserver.progressChanged(contentLength > 0 ? (int) (read * 100 / contentLength)
                            : (done ? 100 : 0), done);
                }
                if (!isDisposed()) {
                    dispose();
                }
            }
        });
    }

    // 显示通知栏工具类
    public void initNotification(String title) {
        // A fresh id for each notification, so each download keeps its own entry, and
        // cancelNotification removes only this instance's latest one.
        mNotifyId = AtomicInt.getId();
        mNotificationManager = (NotificationManager) LormeRelApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android O 及之后需要设置channel id
            String CHANNEL_ID = "lormerel_download_notification_channel_id";
            String CHANNEL_NAME = "download file";

            NotificationChannel chan1 = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists with the same id and settings does nothing,
            // so repeating this for every download is harmless.
            mNotificationManager.createNotificationChannel(chan1);
            mNotifyBuilder = new NotificationCompat.Builder(LormeRelApplication.getInstance(), CHANNEL_ID);
        } else {
            mNotifyBuilder = new NotificationCompat.Builder(LormeRelApplication.getInstance());
        }

        // Reset so that the only-when-rising check in updateNotification starts from 0 for this
        // file.
        mDownloadProgress = 0;
        // The progress bar is determinate with a maximum of 100; a null title is shown as empty
        // text.
        mNotifyBuilder.setSmallIcon(R.mipmap.icon_file_zip).setContentText("0%").setContentTitle(title == null ? ""
                : title).setProgress(100, mDownloadProgress, false);

        mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
    }

    // 更新进度
    public void updateNotification(int progress) {
        // Does nothing until initNotification has run on this instance.
        if (mNotificationManager == null || mNotifyBuilder == null) {
            return;
        }
        // Re-posts only when the percentage rises, so a repeated value such as 40 after 40 causes
        // no notification call.
        if (mDownloadProgress < progress) {
            mNotifyBuilder.setContentText(progress + "%");
            mNotifyBuilder.setProgress(100, progress, false);
            mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
        }
        // Recorded even when lower, so a smaller value lowers the baseline for the next
        // comparison.
        mDownloadProgress = progress;
    }

    // 取消通知显示
    public void cancelNotification() {
        // Cancels only the id set by the most recent initNotification; before any notification
        // exists, nothing happens.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotifyId);
        }
    }

    /**
     * 从url中获取文件名
     */
    public String getFileNameByUrl(String url) {
        // Takes the text after the last '/', decodes %-escapes, then applies lastPathSegment again
        // because decoding %2F can create new separators; .../docs/a%20b.zip gives a b.zip.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        try {
            // A decoding failure, such as a malformed escape, keeps the raw text.
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {

        }
        return lastPathSegment(fileName);
    }

    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Keeps the text after whichever of '/' and '\' comes last; with neither, the index is -1
        // and the whole name stays, while a/b\c.txt gives c.txt.
        String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A bare '.' or '..' becomes empty, which callers treat like a missing name and fall back
        // from.
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }

    /**
     * Receives the percentage and the done flag on the Android main thread, posted by progress.
     */
    public interface ProgressListener {
        void progressChanged(int progress, boolean done);
    }
}
