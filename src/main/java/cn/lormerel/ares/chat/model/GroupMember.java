package cn.lormerel.ares.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a chat group. The uid is the MD5 of the email; invite marks a member who was invited
 * and has not joined yet.
 */
public class GroupMember implements Parcelable {
    private String uid;
    private String email;
    private String name;//昵称
    /**
     * Only read from here; nothing sets it yet, so it stays null and the thumbnail is the same URL.
     */
    private String avatar;
    private boolean isAdmin;//是否管理员
    private boolean isInvite;//是否被邀请, 未加入
    private boolean isBanned;//是否被禁言

    public GroupMember() {
    }

    protected GroupMember(Parcel in) {
        uid = in.readString();
        email = in.readString();
        name = in.readString();
        avatar = in.readString();
        isAdmin = in.readByte() != 0;
        isInvite = in.readByte() != 0;
        isBanned = in.readByte() != 0;
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isInvite ? 1 : 0));
        dest.writeByte((byte) (isBanned ? 1 : 0));
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getThumbnailAvatar() {
        return avatar;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite) {
        isInvite = invite;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    /**
     * A member is known by its email, so a list of members can drop the one with a given address.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GroupMember && java.util.Objects.equals(email, ((GroupMember) o).email);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(email);
    }
}
