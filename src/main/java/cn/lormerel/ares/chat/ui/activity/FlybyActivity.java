/*
 * Opens a web view that logs the user into the page at FLYBY_URL by POSTing a form body built from
 * the email passed in the launching intent. The body is a fixed-order parameter string followed by
 * a `sign` field, which is an RSA signature over exactly that string. onCreate and refresh both
 * rebuild the body, so each load carries a new timestamp and signature. If the email fails
 * StringUtils.isEmail or any signing step throws, the body passed to postUrl is null.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.framework.ui.activity.WebViewActivity;
import cn.lormerel.ares.framework.util.StringUtils;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class FlybyActivity extends WebViewActivity {
    private static final String TAG = FlybyActivity.class.getSimpleName();
    private static final String FLYBY_URL = "https://partner.flybytrip.com/wap/login";
    private static final String FLYBY_PARTNER_ID = "YOUR_FLYBY_PARTNER_ID";
    private static final String FLYBY_PRIVATE_KEY = "YOUR_FLYBY_PRIVATE_KEY";


    private String mEmail;
    private final static String EXTRA_EMAIL = "extra_email";


    /**
     * Puts the email under EXTRA_EMAIL, the same key onCreate reads it back from.
     */
    public static void actionStart(Context activity, String email) {
        Intent webViewIntent = new Intent(activity, FlybyActivity.class)
                .putExtra(EXTRA_EMAIL, email);
        activity.startActivity(webViewIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent, mEmail stays null and is passed on as is to generateFlybyPostData.
        if(getIntent() != null) {
           mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        }
        postUrl(FLYBY_URL, generateFlybyPostData(mEmail));
    }

    @Override
    protected void refresh() {
        // Rebuilds the body instead of reusing it, so `ts` and `sign` are recomputed on every
        // refresh.
        postUrl(FLYBY_URL, generateFlybyPostData(mEmail));
    }

    @Override
    protected String getWebViewTitle() {
        return getString(R.string.chat_list_flyby);
    }

    /**
     * 同签名算法类似( 用户ID不需要urlEncode）
     */
    private byte[] generateFlybyPostData(String email){
        if(!StringUtils.isEmail(email)) {
            return null;
        }
        try {
            // corpId is taken from the email by StringUtils.getEmailDomain, while userId is the
            // full address, unencoded.
            String corpId = StringUtils.getEmailDomain(email);
            String userId = email;
            // The coordinates are fixed values, not the device location.
            double longitude = 118.17657;
            double latitude = 24.487867;
            long time = System.currentTimeMillis();

            //构造参数
            String params = new StringBuilder()
                    .append("partnerId=").append(FLYBY_PARTNER_ID)
                    .append("&corpId=").append(corpId)
                    .append("&userId=").append(userId)
                    .append("&lng=").append(longitude)
                    .append("&lat=").append(latitude)
                    .append("&ts=").append(time).toString();

            //签名算法
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(FLYBY_PRIVATE_KEY, Base64.DEFAULT));
            // The Base64 constant is decoded as a PKCS#8 key and turned into an RSA private key; a
            // malformed key throws here and ends in the catch with a null body.
            KeyFactory keyf = java.security.KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            // Signs the UTF-8 bytes of params with SHA1WithRSA; the signed text must match the
            // params prefix sent below byte for byte, so the order of the parameters must not
            // change.
            java.security.Signature signature = java.security.Signature.getInstance("SHA1WithRSA");
            signature.initSign(priKey);
            signature.update(params.getBytes("UTF-8"));
            byte[] signed = signature.sign();

            // Base64.DEFAULT breaks long output into lines, which is why the line breaks are
            // removed next.
            String sign = Base64.encodeToString(signed, Base64.DEFAULT);
            //去掉换行
            sign = sign.replaceAll("[\r\n]","");
            //base64编码后需要再url编码两次
            sign = URLEncoder.encode(sign, "UTF-8");
            sign = URLEncoder.encode(sign, "UTF-8");

            //最终post数据 , 拼接上urlencode后的sign，用于生成签名的原始字符串中不需要urlEncode
            String request = new StringBuilder()
                    .append(params)
                    .append("&sign=")
                    .append(sign).toString();
            // getBytes() with no argument uses the platform default charset; the result is the
            // form body that postUrl sends.
            return request.getBytes();
        }catch (Exception e) {
            // A failure in key parsing, signing or encoding is logged, and the method returns a
            // null body.
            Log.e(TAG, "generateFlybyPostData() Failed", e);
            return null;
        }
    }
}
