/*
 * Implements MailFolder as a node in an in-memory tree. Each node holds its parent and a list of
 * children. getPath, isVisible and getDepth all walk up the parent chain, but addChild only
 * appends to the list, so a child's parent must also be set with setParent. Nodes start open, and
 * a folder is visible only when every ancestor is open.
 */
package cn.lormerel.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Folder;

import java.util.ArrayList;
import java.util.List;

public class MailFolderBean implements MailFolder{

    private long mId;
    private MailFolder mParent;
    private List<MailFolder> mChildren;
    private Type mType;
    private String mName;
    private String mPath;
    private String mMaId;
    private C35Folder mMaFolder;
    private long mFlag;
    private int mUnreadCount;
    private long mLastRefreshTime;
    /**
     * Starts as true, so a new folder is shown expanded until close or toggleOpenState is called.
     */
    private boolean open = true;

    public MailFolderBean(long id, Type type, String name, String path, String maId, long flag) {
        this.mId = id;
        this.mParent = null;
        this.mChildren = new ArrayList<MailFolder>();
        this.mType = type;
        this.mName = name;
        this.mPath = path;
        this.mMaId = maId;
        this.mFlag = flag;
    }

    /**
     * maFolder must be non-null, because the name and MaId are read from it here and replace the
     * defaults passed to the main constructor.
     */
    public MailFolderBean(long id, MailFolder.Type type, String path, C35Folder maFolder) {
        this(id, type, DEFAULT_NAME, path, DEFAULT_MA_ID, DEFAULT_FLAG);
        this.mMaFolder = maFolder;
        this.mName = mMaFolder.getFolderName();
        this.mMaId = mMaFolder.getFolderId();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public MailFolder getParent() {
        return mParent;
    }

    @Override
    public void setParent(MailFolder parent) {
        this.mParent = parent;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public void setType(Type type) {
        mType = type;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Builds the path lazily and caches it in mPath. OUTBOX folders always get the fixed outbox
     * path. Otherwise, when no path is stored, parent names are prepended with dots: Sub under
     * Inbox under the root Personal gives Personal.Inbox.Sub. Later calls return the cached path
     * even after setName or setParent.
     */
    @Override
    public String getPath() {
        if (Type.OUTBOX == mType) {
            mPath = DEFAULT_OUTBOX_PATH;
        }

        if (mPath == null || mPath.length() == 0) {
            StringBuffer strBuf = new StringBuffer(mName);
            MailFolder parent = mParent;
            while (parent != null) {
                strBuf.insert(0, parent.getName() + ".");
                parent = parent.getParent();
            }

            mPath = strBuf.toString();
        }

        return mPath;
    }

    @Override
    public String getMaId() {
        return mMaId;
    }

    @Override
    public long getFlag() {
        return mFlag;
    }

    @Override
    public int getUnreadCount() {
        return mUnreadCount;
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    @Override
    public long getLastRrefreshTime() {
        return mLastRefreshTime;
    }

    @Override
    public void setLastRefreshTime(long time) {
        this.mLastRefreshTime = time;
    }

    @Override
    public C35Folder getMaFolder() {
        return mMaFolder;
    }

    @Override
    public List<MailFolder> getChildren() {
        return mChildren;
    }

    @Override
    public void addChild(MailFolder folder) {
        this.mChildren.add(folder);
    }

    @Override
    public boolean hasChild() {
        // Checks for null before the size, in case a subclass's getChildren returns null.
        return getChildren() != null && getChildren().size() > 0;
    }

    @Override
    public boolean isVisible() {
        // A root is always visible; any other folder needs its parent to be both visible and open,
        // so closing one folder hides its whole subtree.
        return getParent() == null || (getParent().isVisible() && getParent().isOpen());
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void toggleOpenState() {
        if (isOpen()) {
            close();
        } else {
            open();
        }
    }

    @Override
    public int getDepth() {
        // Counts parents up to the root: a root is 0, its child 1, and a grandchild 2.
        return getParent() == null ? 0 : getParent().getDepth() + 1;
    }
}
