// Stand-in for the old umeng social SDK (4.x) share service: keeps the content, sharing does nothing.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {

    private BaseShareContent mShareMedia;

    public void setShareMedia(BaseShareContent shareMedia) {
        mShareMedia = shareMedia;
    }

    /** No share platform is present: nothing is posted and the listener is never called. */
    public void postShare(Context context, SHARE_MEDIA platform, Object listener) {
    }
}
