/*
 * Holds a group's data and passes it between Android components as a Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, with members
 * carried as a typed list of GroupMember. Two checks sit on top of the data. isAdminOrCreator
 * looks at the creator email and at the members' admin flags. isBannedInGroup calls it first, then
 * looks at the group ban, the local-account ban and finally the member's own ban flag.
 */
package cn.lormerel.ares.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A chat group: its id, name, creator, notice, members and the ban and setting flags.
 */
public class Group implements Parcelable {
    /**
     * Database id; it has a setter but no getter here.
     */
    private int id;//数据库id
    private String gid;//群id
    private String name;//群名称
    private String avatar;//群头像
    private String creator;//群主email
    private long createtime;//创建时间(毫秒)
    /**
     * An int flag where 1 marks a deleted group; no other value is interpreted here.
     */
    private int state;//1: 已删除
    private int rename;//1: 使用群名称
    private String noticeContent;//群公告
    private String noticeEmail;//群公告发布者
    private long noticeTime;//群公告时间(毫秒)
    private List<GroupMember> members;//群成员
    private boolean add;//成员可以添加成员
    private boolean internal;//仅限内部成员
    private boolean groupBaned;//全员禁言
    private boolean localAccountBaned;//本账号被禁言
    private boolean sticked;//是否置顶
    private boolean notificationBarAlert;//是否通知栏提醒

    public Group() {
    }

    /**
     * Reads in the same order as writeToParcel. Moving or adding a field on only one side shifts
     * every later read.
     */
    protected Group(Parcel in) {
        id = in.readInt();
        gid = in.readString();
        name = in.readString();
        avatar = in.readString();
        creator = in.readString();
        createtime = in.readLong();
        state = in.readInt();
        rename = in.readInt();
        noticeContent = in.readString();
        noticeEmail = in.readString();
        noticeTime = in.readLong();
        // writeTypedList writes a null list as a marker, and createTypedArrayList turns that
        // marker back into null. A group without a member list therefore stays null after the
        // round trip.
        members = in.createTypedArrayList(GroupMember.CREATOR);
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        add = in.readByte() != 0;
        internal = in.readByte() != 0;
        groupBaned = in.readByte() != 0;
        localAccountBaned = in.readByte() != 0;
        sticked = in.readByte() != 0;
        notificationBarAlert = in.readByte() != 0;
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * 0: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(gid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(creator);
        dest.writeLong(createtime);
        dest.writeInt(state);
        dest.writeInt(rename);
        dest.writeString(noticeContent);
        dest.writeString(noticeEmail);
        dest.writeLong(noticeTime);
        // Each member is written through its own writeToParcel, in list order.
        dest.writeTypedList(members);
        dest.writeByte((byte) (add ? 1 : 0));
        dest.writeByte((byte) (internal ? 1 : 0));
        dest.writeByte((byte) (groupBaned ? 1 : 0));
        dest.writeByte((byte) (localAccountBaned ? 1 : 0));
        dest.writeByte((byte) (sticked ? 1 : 0));
        dest.writeByte((byte) (notificationBarAlert ? 1 : 0));
    }

    /**
     * The creator, or a member marked as admin.
     */
    public boolean isAdminOrCreator(String email) {
        // A null email is never admin or creator.
        if (email == null) {
            return false;
        }
        if (email.equals(creator)) {
            return true;
        }
        // A member counts only when both the email matches and the admin flag is set. A null list,
        // or no match, falls through to false.
        if (members != null) {
            for (GroupMember member : members) {
                if (email.equals(member.getEmail()) && member.isAdmin()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the local account, email (the only one callers ask about), may not speak: the creator
     * and admins never are; anyone else is when the whole group is banned, when the local account's
     * ban flag is set, or when the member is banned.
     */
    public boolean isBannedInGroup(String email) {
        // Creator and admins are checked first, so a group-wide ban never silences them. For
        // example, with groupBaned set, the creator still gets false.
        if (isAdminOrCreator(email)) {
            return false;
        }
        if (groupBaned || localAccountBaned) {
            return true;
        }
        if (members != null) {
            for (GroupMember member : members) {
                // Only the first member with a matching email decides, and members with a null
                // email are skipped. For example, a matching member with isBanned false returns
                // false right away.
                if (member.getEmail() != null && member.getEmail().equals(email)) {
                    return member.isBanned();
                }
            }
        }
        // An email not found among the members, or a null member list, counts as not banned.
        return false;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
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

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRename() {
        return rename;
    }

    public void setRename(int rename) {
        this.rename = rename;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public void setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
    }

    public long getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(long noticeTime) {
        this.noticeTime = noticeTime;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show up in both checks
     * above.
     */
    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isGroupBaned() {
        return groupBaned;
    }

    public void setGroupBaned(boolean groupBaned) {
        this.groupBaned = groupBaned;
    }

    public boolean isLocalAccountBaned() {
        return localAccountBaned;
    }

    public void setLocalAccountBaned(boolean localAccountBaned) {
        this.localAccountBaned = localAccountBaned;
    }

    public boolean isSticked() {
        return sticked;
    }

    public void setSticked(boolean sticked) {
        this.sticked = sticked;
    }

    public boolean isNotificationBarAlert() {
        return notificationBarAlert;
    }

    public void setNotificationBarAlert(boolean notificationBarAlert) {
        this.notificationBarAlert = notificationBarAlert;
    }
}
