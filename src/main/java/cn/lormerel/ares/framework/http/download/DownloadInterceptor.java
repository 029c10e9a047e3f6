/*
 * Wraps each response body so that every read from it reports the running byte count, the content
 * length and an end flag to the listener. Progress is reported only as fast as the consumer reads
 * the body; a body that is never read reports nothing.
 */
package cn.lormerel.ares.framework.http.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Reports the progress of reading each response body to a {@link DownloadProgressListener}.
 */
public class DownloadInterceptor implements Interceptor {

    private final DownloadProgressListener listener;

    public DownloadInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request passes through unchanged; only the body of the response is replaced, and the
        // code and headers are kept.
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new DownloadResponseBody(response.body(), listener))
                .build();
    }

    private static class DownloadResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final DownloadProgressListener progressListener;
        /**
         * Built once, so repeated source() calls share one counter instead of wrapping the source
         * again and restarting at zero.
         */
        private BufferedSource bufferedSource;

        DownloadResponseBody(ResponseBody responseBody, DownloadProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            // OkHttp reports -1 when the length is unknown, and the listener then receives -1 as
            // the total.
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // The -1 at end of stream is not added. For example, reads of 8192, 8192 and
                    // 1616 bytes and then -1 report 8192, 16384, 18000, and finally 18000 with
                    // done true.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // The listener may be null, in which case bytes are counted but not reported.
                    if (progressListener != null) {
                        // Called on the thread that reads the body, once for each read including
                        // the final one.
                        progressListener.progress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }
}
