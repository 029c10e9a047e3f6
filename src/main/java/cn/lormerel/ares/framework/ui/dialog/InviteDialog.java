/*
 * Bottom-anchored dialog offering three invite channels: a WeChat share through the Umeng social
 * SDK, a QQ share through the Tencent handle in SocialUtil, or a prepared email. The constructor
 * stores the account and invitee details, then inflates the layout and wires the three buttons.
 * Showing the dialog triggers onCreate, which pins the window to the bottom at full screen width.
 * Each tap logs an analytics event, starts its channel and dismisses the dialog. The WeChat and QQ
 * paths share one title and one link, both built from the account fields.
 */
package cn.lormerel.ares.framework.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.util.SocialUtil;
import cn.lormerel.ares.framework.util.StringUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class InviteDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;

    private String mAccountEmail;
    private String mAccountShowName;

    private String mInviteEmail;
    private String mInviteShowName;

    /**
     * Umeng share controller for the given descriptor key; only the WeChat path posts through it.
     */
    final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    /**
     * The QQ and mail buttons cast context to Activity, so context must be an Activity for those
     * taps to work. init runs here, before show, so the content view already exists when onCreate
     * runs.
     */
    public InviteDialog(Context context,
                        String accountEmail, String accountShowName, String inviteEmail, String inviteShowName) {
        super(context, R.style.dialog_bottom);
        mContext = context;
        mAccountEmail = accountEmail;
        mAccountShowName = accountShowName;
        mInviteEmail = inviteEmail;
        mInviteShowName = inviteShowName;
        init(context);
    }

    /**
     * The returned dialog closes on back or on an outside touch, and it is already showing, so the
     * caller can keep the reference to dismiss it later.
     */
    public static InviteDialog showInviteDialog(
            Context context,
            String accountEmail, String accountShowName, String inviteEmail, String inviteShowName) {
        InviteDialog dialog = new InviteDialog(context, accountEmail, accountShowName, inviteEmail, inviteShowName);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    private void init(Context context) {


        // Must come before the content view is set, because Android rejects window feature
        // requests once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View shareView = inflater.inflate(R.layout.dialog_invite, null);

        shareView.findViewById(R.id.invite_wechat).setOnClickListener(this);
        shareView.findViewById(R.id.invite_qq).setOnClickListener(this);
        shareView.findViewById(R.id.invite_mail).setOnClickListener(this);

        super.setContentView(shareView);
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.invite_wechat) {
            MobclickAgent.onEvent(mContext, "invite_via_wechat");
            shareToWeiChat();

        } else if (viewId == R.id.invite_qq) {
            MobclickAgent.onEvent(mContext, "invite_via_qq");
            shareToQQ((Activity) mContext);

        } else if (viewId == R.id.invite_mail) {
            MobclickAgent.onEvent(mContext, "invite_via_mail");
            goSendShareMail();

        }

        // Runs after a tap on any of the three registered buttons, so the dialog closes whichever
        // share was started.
        dismiss();
    }

    /**
     * Fills the bundle keys that the Tencent share call reads: the fixed request type, the
     * formatted title, the subtitle string and the invite link. The listener is null, so the
     * outcome of the share is not reported back here.
     */
    public void shareToQQ(final Activity context) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", constructShareTitle());
        params.putString("summary",
                context.getString(R.string.share_sub_title));
        params.putString("targetUrl", constructInviteBroadcastLink());
        SocialUtil.sTencent.shareToQQ(context, params, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //窗口显示在底部
        getWindow().setGravity(Gravity.BOTTOM);
        //设置窗口宽度为充满全屏
        WindowManager m = getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        // Only the width is overridden, set to the display width; the height keeps what the
        // dialog_bottom style and layout give it.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        //获取对话框当前的参数值
        p.width = d.getWidth(); //宽度设置为屏幕
        getWindow().setAttributes(p);     //设置生效
    }

    @Override
    public void onBackPressed() {
        // Dialog.onBackPressed cancels only a cancelable dialog, so the explicit dismiss
        // afterwards closes it even when setCancelable(false) was applied.
        super.onBackPressed();
        dismiss();
    }


    private void shareToWeiChat() {

        // 微信分享
        UMWXHandler mWXHandler = new UMWXHandler(mContext,
                "YOUR_WEIXIN_APP_ID");
        // A new WeChat handler is created and registered with the SDK on every tap, with the app
        // id string passed above, before the content is posted.
        mWXHandler.addToSocialSDK();
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(mContext.getString(R.string.share_sub_title));
        weixinContent.setTitle(constructShareTitle());
        weixinContent.setTargetUrl(constructInviteBroadcastLink());
        weixinContent.setShareImage(getShareImg());
        mController.setShareMedia(weixinContent);
        // Posts with a null listener, so success or failure of the WeChat share is not observed.
        mController.postShare(mContext, SHARE_MEDIA.WEIXIN, null);

    }

    private String constructInviteBroadcastLink() {
        // The link path is the fixed base, then the suffix and then the prefix of the account
        // email as split by StringUtils, joined by a slash.
        return "https://api.company-host.example/invite/"
                + StringUtils.getEmailSuffix(mAccountEmail) + "/" + StringUtils.getEmailPrefix(mAccountEmail);
    }

    private String constructShareTitle() {
        String showName = mAccountShowName;

        // share_title_new is a format string, and the account show name fills its placeholder.
        return String.format(mContext.getString(R.string.share_title_new),
                showName);
    }

    private UMImage getShareImg() {
        UMImage img = new UMImage(mContext, R.mipmap.icon_share);
        return img;
    }

    private void goSendShareMail() {
        // commons-lang3 isEmpty treats null and "" alike. With no invitee address the recipient
        // array is null and only the subject and body are prefilled; otherwise the single invitee
        // address becomes the recipient.
        BaseActionManager.getInstance().actionMailTo((Activity) mContext, org.apache.commons.lang3.StringUtils.isEmpty(mInviteEmail) ?
                null : new String[]{mInviteEmail}, null, null, LormeRelApplication.getInstance().getString(R.string.invite_email_subject),
                LormeRelApplication.getInstance().getString(R.string.invite_email_content), null, null);

    }

}
