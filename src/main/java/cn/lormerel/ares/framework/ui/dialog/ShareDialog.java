/*
 * The activity, texts, link and optional mail hook are fixed at construction. The layout is
 * inflated there and its three buttons all route to onClick. onClick dispatches by view id, starts
 * the chosen share and then dismisses the dialog.
 */
package cn.lormerel.ares.framework.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.util.SocialUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * Bottom sheet that shares a link by WeChat, QQ or mail. The mail button hands over to
 * JumpToSendInviteMail when one is given, otherwise it opens a new mail with the title as subject
 * and the mail content followed by the link as body.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Replaces the mail button's own action.
     */
    public interface JumpToSendInviteMail {
        void jumpToSendInviteMail();
    }

    private final Activity mActivity;
    private final String mTitle;
    private final String mSubTitle;
    private final String mUrl;
    private final JumpToSendInviteMail mJumpToSendInviteMail;
    private final String mEmailContent;
    /**
     * Each dialog has one social service controller, made from the descriptor string; the WeChat
     * share sets its content on it and posts through it.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public ShareDialog(Activity activity, String title, String subTitle, String url,
                       JumpToSendInviteMail jumpToSendInviteMail, String emailContent) {
        super(activity, R.style.dialog_bottom);
        mActivity = activity;
        mTitle = title;
        mSubTitle = subTitle;
        mUrl = url;
        mJumpToSendInviteMail = jumpToSendInviteMail;
        mEmailContent = emailContent;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain views with the ids invite_wechat, invite_qq and invite_mail,
        // since each gets a click listener without a null check.
        View shareView = LayoutInflater.from(activity).inflate(R.layout.dialog_invite, null);
        shareView.findViewById(R.id.invite_wechat).setOnClickListener(this);
        shareView.findViewById(R.id.invite_qq).setOnClickListener(this);
        shareView.findViewById(R.id.invite_mail).setOnClickListener(this);
        setContentView(shareView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places the window on the bottom edge at full screen width, with its height taken from
        // the content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.invite_wechat) {
            shareToWeiChat();
        } else if (viewId == R.id.invite_qq) {
            shareToQQ();
        } else if (viewId == R.id.invite_mail) {
            // A given hook replaces the built-in mail entirely; the title, mail content and link
            // are then not used here.
            if (mJumpToSendInviteMail != null) {
                mJumpToSendInviteMail.jumpToSendInviteMail();
            } else {
                // Null content leaves the link alone. Content "Join us" with link "L" gives "Join
                // us\nL".
                String body = (mEmailContent == null ? "" : mEmailContent + "\n") + mUrl;
                // Only the subject and the body are given; every other argument is null.
                BaseActionManager.getInstance().actionMailTo(mActivity, null, null, null, mTitle, body, null, null);
            }
        }
        // Runs for every click, after the share or the mail call has been started.
        dismiss();
    }

    private void shareToWeiChat() {
        UMWXHandler wxHandler = new UMWXHandler(mActivity, "YOUR_WEIXIN_APP_ID");
        // On each share, the WeChat handler is created and added to the social SDK before the
        // content is posted.
        wxHandler.addToSocialSDK();
        WeiXinShareContent content = new WeiXinShareContent();
        content.setShareContent(mSubTitle);
        content.setTitle(mTitle);
        content.setTargetUrl(mUrl);
        content.setShareImage(new UMImage(mActivity, R.mipmap.icon_share));
        mController.setShareMedia(content);
        // A null listener is passed, so the outcome of the share is not reported back here.
        mController.postShare(mActivity, SHARE_MEDIA.WEIXIN, null);
    }

    private void shareToQQ() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        // The subtitle is sent as the summary, and no image is included in this share.
        params.putString("title", mTitle);
        params.putString("summary", mSubTitle);
        params.putString("targetUrl", mUrl);
        // As with WeChat, no listener is passed, so the QQ result is not handled here.
        SocialUtil.sTencent.shareToQQ(mActivity, params, null);
    }
}
