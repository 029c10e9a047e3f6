/*
 * Carries the details of one group command event: which command, who sent it and to whom, the
 * group id and name, announcement data, an ownership transfer, join and broadcast flags, the admin
 * list, and the ban and unban member lists. Nothing here ties fields to a command, so any field a
 * sender did not fill stays null or 0. It is Serializable, so it travels inside
 * ChatMessage.deepCopy.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;

import java.io.Serializable;
import java.util.List;

public class GroupCmdMsg implements Serializable {

    //群命令
    private GroupCmdEnum mGroupCmdEnum;

    //消息发动者邮箱
    private String cmdSender;

    //消息接收者邮箱
    private String cmdReceiver;

    //群id
    private String gid;

    //群名称
    private String groupName;

    //群公告时间
    private long noticeTime;

    //公告发布者邮箱
    private String noticeEmail;

    //公告内容
    private String noticeContent;

    //群转让时候新群主
    private String mTransferGroupNewOWner;
    /**
     * The join condition and the internal-broadcast flag are raw ints with no constants or range
     * checks here, so their meaning rests with the code that sets and reads them.
     */
    private int mGroupAddFlag;  //加群条件
    private int mGroupInternalFlag; //是否对内广播
    /**
     * setAdminArray stores the caller's array itself and getAdminArray hands back that same array,
     * so writes through either reference change this message. The same holds for the two ban
     * lists.
     */
    private String[] mAdminArr; // 群管理员邮箱数组

    public void setTransferGroupNewOWner(String transferGroupNewOWner) {
        mTransferGroupNewOWner = transferGroupNewOWner;
    }

    public String getTransferGroupNewOWner() {
        return mTransferGroupNewOWner;
    }

    public GroupCmdEnum getGroupCmdEnum() {
        return mGroupCmdEnum;
    }

    public void setGroupCmdEnum(GroupCmdEnum groupCmdEnum) {
        this.mGroupCmdEnum = groupCmdEnum;
    }

    public String getCmdSender() {
        return cmdSender;
    }

    public void setCmdSender(String cmdSender) {
        this.cmdSender = cmdSender;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCmdReceiver() {
        return cmdReceiver;
    }

    public void setCmdReceiver(String cmdReceiver) {
        this.cmdReceiver = cmdReceiver;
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

    /**
     * Prints only the command, sender, receiver, group and announcement fields. The new owner, the
     * flags, the admin array and the ban and unban lists do not appear, so log lines for those
     * commands omit their data.
     */
    @Override
    public String toString() {
        return "GroupCmdMsg{" +
                "mGroupCmdEnum=" + mGroupCmdEnum +
                ", cmdSender='" + cmdSender + '\'' +
                ", cmdReceiver='" + cmdReceiver + '\'' +
                ", gid='" + gid + '\'' +
                ", groupName='" + groupName + '\'' +
                ", noticeContent='" + noticeContent + '\'' +
                ", noticeEmail='" + noticeEmail + '\'' +
                ", noticeTime=" + noticeTime +
                '}';
    }

    //群禁言标志
    private int mGroupBanFlag;
    /**
     * The declared type List is not itself Serializable. Serializing this message succeeds only if
     * the concrete lists assigned here are, as ArrayList is.
     */
    private List<String> mBanMembers;
    private List<String> mUnbanMembers;

    public int getGroupBanFlag() {
        return mGroupBanFlag;
    }

    public void setGroupBanFlag(int mGroupBanFlag) {
        this.mGroupBanFlag = mGroupBanFlag;
    }

    public List<String> getBanMembers() {
        return mBanMembers;
    }

    public void setBanMembers(List<String> mBanMembers) {
        this.mBanMembers = mBanMembers;
    }

    public List<String> getUnbanMembers() {
        return mUnbanMembers;
    }

    public void setUnbanMembers(List<String> mUnbanMembers) {
        this.mUnbanMembers = mUnbanMembers;
    }

    public int getGroupAddFlag() {
        return mGroupAddFlag;
    }

    public void setGroupAddFlag(int addFlag) {
        mGroupAddFlag = addFlag;
    }

    public int getGroupInternalFlag() {
        return mGroupInternalFlag;
    }

    public void setGroupInternalFlag(int internalFlag) {
        mGroupInternalFlag = internalFlag;
    }

    public void setAdminArray(String[] adminArray) {
        mAdminArr = adminArray;
    }

    public String[] getAdminArray() {
        return mAdminArr;
    }
}
