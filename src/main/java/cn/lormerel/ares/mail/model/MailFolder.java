/*
 * Declares the contract for a mail folder in a tree. Each folder has a local id, a separate
 * server-side id from getMaId, a type, a name and a dotted path, plus links to its parent and
 * children. The open and close methods work with isVisible to drive an expandable folder list, and
 * getDepth gives the level counted from the root. The constants are the starting values
 * implementations fall back to.
 */
package cn.lormerel.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Folder;

import java.util.List;

//邮件文件夹接口
public interface MailFolder {
    //文件夹属性
    public enum Flag {
        /**
         * The only defined attribute; its value is zero, so it marks no bits as set.
         */
        NORMAL (0x00000000);

        private long mFlag;

        Flag(long flag) {
            this.mFlag = flag;
        }

        public long getValue() {
            return mFlag;
        }
    }

    //文件夹类型
    public enum Type {
        NORMAL (0x00),    //普通文件夹
        INBOX (0x01),    //收件箱
        OUTBOX (0x02),    //发件箱
        SENT (0x03),    //已发送文件夹
        DRAFT (0x04),    //草稿箱
        TRASH (0x05),    //废件箱
        SPAM (0x06);    //垃圾箱

        private int mType;

        Type(int type) {
            this.mType = type;
        }

        public int getValue() {
        return mType;
    }

        /**
         * Maps a stored integer back to a Type. 0 and every value outside 1 to 6 become NORMAL, so
         * an unknown value never fails; getTypeByValue(3) returns SENT.
         */
        public static Type getTypeByValue(int value) {
            Type type;
            switch (value) {
                case 0x01: {
                    type = INBOX;
                    break;
                }
                case 0x02: {
                    type = OUTBOX;
                    break;
                }
                case 0x03: {
                    type = SENT;
                    break;
                }
                case 0x04: {
                    type = DRAFT;
                    break;
                }
                case 0x05: {
                    type = TRASH;
                    break;
                }
                case 0x06: {
                    type = SPAM;
                    break;
                }
                default: {
                    type = NORMAL;
                    break;
                }
            }
            return type;
        }
    }

    long DEFAULT_ID = 0;
    long DEFAULT_PARENT_ID = 0;
    int DEFAULT_TYPE = 0;
    long   DEFAULT_FLAG = 0L;
    /**
     * MailFolderBean.getPath returns this value for every OUTBOX folder, overriding any stored
     * path.
     */
    String DEFAULT_OUTBOX_PATH = "待发送";
    /**
     * Null defaults; the C35Folder constructor of MailFolderBean starts from these and then
     * replaces the name and MaId with values from the folder.
     */
    String DEFAULT_NAME = null;
    String DEFAULT_PATH = null;
    String DEFAULT_MA_ID = null;

    //获取文件夹ID
    long getId();

    //获取当前文件夹的父目录文件夹（除根目录外，其他目录都有父目录）
    MailFolder getParent();

    //设置当前目录父目录
    void setParent(MailFolder parent);

    //获取当前文件夹类型
    Type getType();

    //设置当前文件夹类型
    void setType(Type type);

    //获取当前文件夹名称
    String getName();

    //设置当前文件夹名称
    void setName(String name);

    //获取当前文件夹路径（如:个人文件夹.收件箱.子文件夹1.子子文件夹1
    String getPath();

    //获取当前文件夹在邮件账户文件夹中的ID（邮件服务器自定，和ID不同!）
    String getMaId();

    //获取当前文件夹属性
    long getFlag();

    //获取未读邮件数量
    int getUnreadCount();

    //设置当前文件夹未读邮件数量
    void setUnreadCount(int unreadCount);

    //获取最近一次刷新时间
    long getLastRrefreshTime();

    //设置最近一次刷新时间
    void setLastRefreshTime(long lastRefreshTime);

    C35Folder getMaFolder();

    //获取当前目录下所有的子文件夹目录
    List<MailFolder> getChildren();

    //添加当前目录下面的子文件夹目录
    void addChild(MailFolder folder);

    //当前文件夹是否有子文件夹
    boolean hasChild();

    //判断当前文件夹是否显示（必须父目录展开并且不隐藏）
    boolean isVisible();

    //判断当前文件夹是否展开状态
    boolean isOpen();

    //展开当前文件夹
    void open();

    //关闭当前文件夹
    void close();

    //改变文件夹展开和关闭状态
    void toggleOpenState();

    //获取当前文件夹层级深度（如：个人文件夹.收件箱.子文件夹1.子子文件夹1），则“子文件夹1”的层级深度为2
    int getDepth();
}
