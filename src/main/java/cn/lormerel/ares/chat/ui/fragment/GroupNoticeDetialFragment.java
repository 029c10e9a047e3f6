/*
 * Displays one group notice: the creator's avatar and name, the creation time and the content, all
 * taken from fragment arguments. decodeArguments copies the five bundle values into fields, and
 * initView looks up the four views. initData fills those views from those fields, so it must run
 * after both.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.view.AvatarCircleView;

public class GroupNoticeDetialFragment extends BaseFragment{

    /**
     * Argument keys for whoever builds this fragment's bundle; the name and time keys are final,
     * while the email, avatar and content keys are not.
     */
    public static final String BUNDLE_NOTICE_CREATER_NAME = "notice_creater_name";
    public static final String BUNDLE_NOTICE_TIME = "notice_time";
    public static String BUNDLE_NOTICE_EMAIL = "notice_email";
    public static String BUNDLE_NOTICE_CREATER_AVATAR = "notice_creater_avatar";
    public static String BUNDLE_NOTICE_CONTENT = "notice_content";


    private String mNoticeEmail;
    private String mNoticeContent;
    private String mNoticeCreaterAvatar;
    private long mNoticeTime;
    private String mNoticeCreaterName;

    protected Bundle fragmentArgs;
    protected AvatarCircleView mImgUserHead;
    protected TextView mTvCreaterName;
    protected TextView mTvCreateTime;
    protected TextView mTvGroupNoticeContent;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_notice_detial;
    }

    @Override
    public void decodeArguments() {
        fragmentArgs = getArguments();
        // Without arguments every field keeps its default: null strings and a time of 0.
        if (fragmentArgs != null) {
            mNoticeEmail = fragmentArgs.getString(BUNDLE_NOTICE_EMAIL);
            // A missing time reads as 0, which initData treats as no time at all.
            mNoticeTime = fragmentArgs.getLong(BUNDLE_NOTICE_TIME, 0);
            mNoticeCreaterAvatar = fragmentArgs.getString(BUNDLE_NOTICE_CREATER_AVATAR, null);
            mNoticeCreaterName = fragmentArgs.getString(BUNDLE_NOTICE_CREATER_NAME, null);
            mNoticeContent = fragmentArgs.getString(BUNDLE_NOTICE_CONTENT, null);
        }
    }

    @Override
    public void initView(View view) {
        mImgUserHead = (AvatarCircleView)view.findViewById(R.id.img_creater_head);
        mTvCreaterName = (TextView)view.findViewById(R.id.tv_creater_nickname);
        mTvCreateTime = (TextView)view.findViewById(R.id.tv_create_time);
        mTvGroupNoticeContent = (TextView)view.findViewById(R.id.tv_group_notice_content);
    }

    @Override
    public void initData() {
        // The avatar view receives the creator's email and name along with the avatar url, which
        // may be null.
        mImgUserHead.setUserAvatarUrl(mNoticeEmail, mNoticeCreaterName, mNoticeCreaterAvatar);
        // A null name or content shows as empty text in the TextView.
        mTvCreaterName.setText(mNoticeCreaterName);
        // A time of 0 leaves the layout's own text in the time view instead of formatting zero as
        // a timestamp.
        if (mNoticeTime != 0){
            mTvCreateTime.setText(TimeUtils.getTimestampString(mActivity, mNoticeTime));
        }
        mTvGroupNoticeContent.setText(mNoticeContent);
    }

    @Override
    public void setListener() {

    }
}
