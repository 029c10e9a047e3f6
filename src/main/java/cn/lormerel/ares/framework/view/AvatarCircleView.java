/*
 * Circular avatar view that shows either a letter avatar or a server-side image. setUserAvatarUrl
 * picks the path: with no modify time it draws a colored round letter locally through GlideHelper.
 * Otherwise Glide loads an AvatarInfo model with a placeholder, a fade-in and an error image.
 * Static helpers build the letter drawable and rewrite the size suffix in avatar URLs.
 */
package cn.lormerel.ares.framework.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.glide.extension.avatar.AvatarInfo;
import cn.lormerel.ares.framework.util.ColorGenerator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;

import org.apache.commons.lang3.StringUtils;

public class AvatarCircleView extends CircleImageView {
    /**
     * Static and shared by every instance. Each constructor sets it, so the static
     * createTextDrawable needs at least one view constructed first.
     */
    protected static ColorGenerator mGenerator;
    /**
     * Matches an underscore followed by one to three digits, which is the size suffix in avatar
     * URLs.
     */
    public static final String AVATAR_SIZE_REG = "_[0-9]{1,3}";
    public static final String LARGE_SIZE = "_200";
    public static final String MIDDLE_SIZE = "_100";

    private String mUserId;
    private String mUserName;
    private Activity mActivity;

    public AvatarCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AvatarCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarCircleView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException; GlideHelper loads
     * against that activity.
     */
    private void init(Context context){
        mActivity = (Activity)context;
        mGenerator = ColorGenerator.DEFAULT;
    }

    /**
     * 设置是否需要处理GifDrawable
     */
    public void setNeedHandleGifDrawable(boolean needHandleGifDrawable) {
        mNeedHandleGifDrawable = needHandleGifDrawable;
    }


    /**
     * The name is trimmed to a non-null string first, so it can be passed straight to the letter
     * avatar.
     */
    public void setUserAvatarUrl(String userId, @Nullable String userName, String infoModifyTime) {
        userName = StringUtils.trimToEmpty(userName);
        mUserId = userId;
        mUserName = userName;
        TextDrawable textDrawable = null;
        if (cn.lormerel.ares.framework.util.StringUtils.isEmpty(infoModifyTime)){
            textDrawable = createTextDrawable(userId, userName);
            if (textDrawable != null) {
                GlideHelper.getInstance().loadUserHeadImage(mActivity, this, textDrawable);
            } else {
                GlideHelper.getInstance().loadUserHeadImage(mActivity, this, R.mipmap.icon_default_head);
            }
        }else {
            // Glide is bound to the application rather than the activity, so this request follows
            // the application lifecycle. SOURCE caching keeps the original download on disk.
            Glide.with(LormeRelApplication.getInstance()).load(new AvatarInfo(infoModifyTime, userName))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.mipmap.icon_default_head).animate(new ViewPropertyAnimation.Animator() {
                @Override
                public void animate(View view) {
                    // Alpha is reset to 1 before the 0-to-1 animation, so a view left faded
                    // earlier still ends fully visible after 500 ms.
                    view.setAlpha(1f);
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setDuration(500);
                    view.startAnimation(animation);
                }
            }
            ).error(R.drawable.bg_image_default)
                    .into(this);
        }



    }

    /**
     * Returns null only for a null name. Otherwise it builds a 60x60 px round drawable with the
     * uppercased first character. The color is derived from userId, so one user always gets the
     * same color; a null userId gets a random color.
     */
    public static TextDrawable createTextDrawable(String userId, String userName) {
        TextDrawable textDrawable = null;
        if (userName == null) {
            return textDrawable;
        }
        textDrawable = TextDrawable.builder().beginConfig()
                .width(60)  // width in px
                .height(60)
                .endConfig()
                .buildRound(cn.lormerel.ares.framework.util.StringUtils.getUserFirstChat(userName).toUpperCase(),
                userId != null ? mGenerator.getColor(userId) : mGenerator.getRandomColor());

        return textDrawable;
    }

    @NonNull
    public static String getSmallAvatar(String avatar) {
        return avatar;
    }

    /**
     * Replaces every size suffix with _100, so "a_48.jpg" becomes "a_100.jpg"; null gives an empty
     * string.
     */
    @NonNull
    public static String getMiddleAvatar(String avatar) {
        if (avatar == null) {
            return "";
        }
        String result = avatar.replaceAll(AVATAR_SIZE_REG, MIDDLE_SIZE);
        return result;
    }


    @NonNull
    public static String getLargeAvatar(String avatar) {
        if (avatar == null) {
            return "";
        }
        // replaceAll changes every match, so any other underscore-and-digits run in the URL is
        // rewritten too.
        String result = avatar.replaceAll(AVATAR_SIZE_REG, LARGE_SIZE);
        return result;
    }
}
