// Stand-in for okhttputils' HTTPS helper: imported by the application but never called.
package com.zhy.http.okhttp.https;

public class HttpsUtils {
}
