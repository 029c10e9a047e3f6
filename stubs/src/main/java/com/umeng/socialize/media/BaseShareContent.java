// Stand-in for the old umeng social SDK (4.x) share content: holds text, title, image and link.
package com.umeng.socialize.media;

public class BaseShareContent {

    private String mShareContent;
    private String mTitle;
    private UMImage mShareImage;
    private String mTargetUrl;

    public void setShareContent(String shareContent) {
        mShareContent = shareContent;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareImage(UMImage shareImage) {
        mShareImage = shareImage;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }
}
