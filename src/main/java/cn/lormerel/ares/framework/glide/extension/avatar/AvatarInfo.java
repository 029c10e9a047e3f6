/*
 * Model pairing an avatar URL, which the fetcher uses as the object key and cache id, with a
 * display name.
 */
package cn.lormerel.ares.framework.glide.extension.avatar;

public class AvatarInfo {

    public String mShowName;

    public String mAvatarUrl;

    public AvatarInfo(String avatarUrl, String showName) {
        mAvatarUrl = avatarUrl;
        mShowName = showName;
    }
}
