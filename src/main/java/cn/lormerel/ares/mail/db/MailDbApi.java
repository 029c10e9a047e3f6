/*
 * Gives the mail feature its SQLite storage for folders, mails and attachments, with one
 * LockableDatabase per account that is opened on first use and cached under the account UUID plus
 * ".mail". Each public method checks its arguments and throws LormeRelException with a localized
 * message, then runs its SQL in a DbCallback passed to LockableDatabase.execute. Private static
 * helpers turn cursor rows into MailFolderBean, MailBean and MailAttachmentBean objects. They
 * write objects back by trying an update keyed on _id, uid, ma_id, lormerel_id or path, and
 * inserting when nothing matched. Public methods are synchronized on the single shared instance.
 */
package cn.lormerel.ares.mail.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;
import cn.lormerel.ares.framework.db.StorageManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.Mail.Flag;
import cn.lormerel.ares.mail.model.Mail.SearchRange;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailAttachmentBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.model.MailFolder.Type;
import cn.lormerel.ares.mail.model.MailFolderBean;

import com.c35.mtd.pushmail.beans.C35Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  Title: DataAccessObject of Mail Database
 *
 */
public class MailDbApi {
    private static final String TAG = MailDbApi.class.getSimpleName();

    /**
     * Appended to the account UUID to form the cache key and database name in getDatabase and the
     * attachment directory name in getAttachmentPath, so both stay tied to the same account.
     */
    private static final String UUID_SUFFIX = ".mail";

    /**
     * Holds the one instance handed out by getInstance; it keeps the Context passed on the first
     * call.
     */
    private static MailDbApi sInstance = null;
    /**
     * Static, yet assigned in the constructor, so it stays null until getInstance has run once;
     * the static helpers such as setMail and deleteMail read it when they throw.
     */
    private static String ERROR_ILLEGAL_PARAMETER;
    private static String ERROR_EMPTY_DATA;

    /**
     * Used for string resources, localized folder names and opening databases, and held for the
     * life of the singleton.
     */
    private Context mContext;
    /**
     * Open databases keyed by account UUID plus UUID_SUFFIX; getDatabase fills it and delete
     * removes entries.
     */
    private ConcurrentMap<String, LockableDatabase> mDatabases;


    /**
     * Creates the shared instance on the first call; later calls ignore their context argument and
     * return the same object.
     */
    public static synchronized MailDbApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailDbApi(context);
        }
        return sInstance;
    }

    private MailDbApi(Context context) {
        mContext = context;
        mDatabases = new ConcurrentHashMap<String, LockableDatabase>();
        // Loaded here because the static helpers cannot reach mContext; getInstance builds only
        // one instance, so they are set once.
        ERROR_ILLEGAL_PARAMETER = mContext.getString(R.string.mc_error_illegal_parameter);
        ERROR_EMPTY_DATA = mContext.getString(R.string.mc_error_empty_data);
    }

    /**
     * Looks up one folder by exact path and returns the first matching row. A path with no row
     * throws ERROR_EMPTY_DATA rather than returning null, and a null or empty path throws
     * ERROR_ILLEGAL_PARAMETER.
     */
    public synchronized MailFolder getFolder(MailAccount account, final String path) throws LormeRelException {
        if (account == null || path == null || path.length() == 0) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        // Whatever the callback returns becomes execute's result here, so the null left by an
        // empty cursor is what the check below turns into ERROR_EMPTY_DATA.
        MailFolder folder = db.execute(true, new DbCallback<MailFolder>() {
            @Override
            public MailFolder doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                MailFolder folder = null;
                try {
                    cursor = db.query("folder",
                            null,
                            "path = ?",
                            new String[] { path },
                            null,
                            null,
                            null);
                    // Only the first row is read; the loop with break acts as an if.
                    while (cursor.moveToNext()) {
                        // Resolves to the private static overload taking a Cursor and a Context,
                        // not to this public method.
                        folder = getFolder(cursor, mContext);
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return folder;
            }
        });
        if (folder == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return folder;
    }

    /**
     * Finds the folder a mail belongs to by the mail's folderId. A folderId of -1 marks a mail
     * with no folder and is rejected before any query; an id with no row throws ERROR_EMPTY_DATA.
     */
    public synchronized MailFolder getFolder(MailAccount account, final Mail mail) throws LormeRelException {
        if (account == null || mail == null || mail.getFolderId() == -1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        MailFolder folder = db.execute(true, new DbCallback<MailFolder>() {
            @Override
            public MailFolder doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                MailFolder folder = null;
                try {
                    cursor = db.query("folder",
                            null,
                            "_id = ?",
                            new String[] { Long.toString(mail.getFolderId()) },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        folder = getFolder(cursor, mContext);
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return folder;
            }
        });
        if (folder == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return folder;
    }

    /**
     * Reads every folder row and rebuilds the tree by attaching each folder to the row whose _id
     * equals its parent_id, then returns only the folders left without a parent. For rows A (_id
     * 1, parent_id 0) and B (_id 2, parent_id 1) the result is [A], with B among A's children. An
     * empty table gives an empty list.
     */
    public synchronized List<MailFolder> getFolders(MailAccount account) throws LormeRelException {
        if (account == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        List<MailFolder> folders = db.execute(true, new DbCallback<List<MailFolder>>() {
            @Override
            public List<MailFolder> doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                List<MailFolder> folders = new ArrayList<MailFolder>();
                // Runs parallel to folders: index i of both lists comes from the same row, because
                // MailFolderBean is built without any parent link.
                List<Long> parentIds = new ArrayList<Long>();
                try {
                    cursor = db.query("folder",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                    while (cursor.moveToNext()) {
                        MailFolder folder = getFolder(cursor, mContext);
                        folders.add(folder);
                        parentIds.add(cursor.getLong(cursor.getColumnIndex("parent_id")));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Children are linked once all rows are read, so the row order does not matter.
                for (int i = 0; i < folders.size(); i++) {
                    MailFolder folder = folders.get(i);
                    long parentId = parentIds.get(i);
                    // A parent_id of 0 marks a top-level folder; saveFolders writes 0 for the list
                    // it is first given.
                    if (parentId != 0) {
                        MailFolder parent = null;
                        // Scans the whole list for each child, so linking takes time quadratic in
                        // the folder count; when more than one folder has the _id, the last one
                        // scanned is used.
                        for (MailFolder currentFolder : folders) {
                            if (currentFolder.getId() == parentId) {
                                parent = currentFolder;
                            }
                        }
                        parent.addChild(folder);
                        folder.setParent(parent);
                    }
                }
                // Only roots are returned; every other folder is reached through getChildren on
                // its ancestors.
                List<MailFolder> returnValues = new ArrayList<MailFolder>();
                for (MailFolder folder : folders) {
                    if (folder.getParent() == null) {
                        returnValues.add(folder);
                    }
                }
                return returnValues;
            }
        });
        if (folders == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return folders;
    }

    /**
     * Saves the given folder tree and returns the tree as re-read from the database. With
     * isAllowDelete, each stored root whose path equals no path in the top-level mailFolders list
     * is deleted first, with its mails and its children. A stored child that has vanished from the
     * new tree is not compared, so it stays.
     */
    public synchronized List<MailFolder> setFolders(final MailAccount account, final List<MailFolder> mailFolders,
                                                    boolean isAllowDelete) throws LormeRelException {
        // An empty list is rejected, so this method cannot clear every folder; clean with
        // isAttachmentsOnly false does that.
        if (account == null || mailFolders == null || mailFolders.size() == 0) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        if (isAllowDelete) {
            // Reads the stored roots before saving; each deleteFolder below runs in its own
            // execute call, ahead of the save.
            List<MailFolder> oldFolders = getFolders(account);
            List<MailFolder> newFolders = mailFolders;

            for (MailFolder oldFolder : oldFolders) {
                boolean isFound = false;
                for (MailFolder newFolder : newFolders) {
                    if (StringUtils.equals(oldFolder.getPath(), newFolder.getPath())) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    deleteFolder(account, oldFolder);
                }
            }
        }

        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
                // Top-level folders get parent_id 0, and saveFolders recurses into children with
                // each parent's new or existing _id.
                MailDbApi.saveFolders(mailFolders, 0, db);
                return null;
            }
        });
        // Re-reading gives the caller folders with their _id values, parent links and localized
        // names.
        return getFolders(account);
    }

    /**
     * Deletes every mail in the folder with its attachment rows and files, then the folder row by
     * path, then recurses into the in-memory children. The children come from
     * mailFolder.getChildren, so a folder object built without children leaves their rows in
     * place.
     */
    public synchronized void deleteFolder(MailAccount account, final MailFolder mailFolder) throws LormeRelException {
        if (account == null || mailFolder == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                try {
                    // Mails are found by the folder's _id, while the folder row itself is removed
                    // by path further down.
                    cursor = db.query("mail",
                            null,
                            "folder_id = ?",
                            new String[] { Long.toString(mailFolder.getId()) },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));

                        // directDelete true removes the rows outright rather than moving them to
                        // the trash folder, and reuses this callback's db handle.
                        MailDbApi.deleteMail(mailId, maId, true, db);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                db.delete("folder", "path = ?", new String[] { mailFolder.getPath() });
                return null;
            }
        });
        // Each child is deleted through its own execute call after the parent row is gone;
        // getChildren must not return null here.
        for (MailFolder child : mailFolder.getChildren()) {
            deleteFolder(account, child);
        }
    }

    /**
     * Returns up to size mails of the folder, newest sent_date first, each with its attachments
     * loaded. For size 20 the query gets LIMIT "20"; a size below 1 throws
     * ERROR_ILLEGAL_PARAMETER.
     */
    public synchronized List<Mail> getMails(MailAccount account, MailFolder mailFolder, final int size) throws LormeRelException {
        if (account == null || mailFolder == null || size < 1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long folderId = mailFolder.getId();
        List<Mail> mails = db.execute(true, new DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                List<Mail> mails = new ArrayList<Mail>();
                try {
                    // The eighth argument is the LIMIT clause, passed as a string.
                    cursor = db.query("mail",
                            null,
                            "folder_id = ?",
                            new String[] { Long.toString(folderId) },
                            null,
                            null,
                            "sent_date DESC",
                            Integer.toString(size));
                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        // getMail queries the attachment table on the same db for each row, so
                        // reading N mails issues 1 + N queries.
                        getMail(cursor, db, mail);
                        mails.add(mail);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return mails;
            }
        });
        if (mails == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return mails;
    }

    /**
     * Same as getMails but skips mails whose flag has the Flag.LOCAL bit set. The test is a
     * bitwise AND of flag with that bit, which must be zero, so a flag made of LOCAL plus other
     * bits is excluded while a flag with only other bits is kept.
     */
    public synchronized List<Mail> getMailsExcludeLocal(MailAccount account, MailFolder mailFolder,
                                                        final int size) throws LormeRelException {
        if (account == null || mailFolder == null || size < 1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long folderId = mailFolder.getId();
        
        List<Mail> mails = db.execute(true, new DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                List<Mail> mails = new ArrayList<Mail>();
                try {
                    cursor = db.query("mail",
                                        null,
                                    		"folder_id = ? AND flag & " + Flag.LOCAL.getValue() + " = 0",
                                        new String[] { Long.toString(folderId) },
                                        null,
                                        null,
                                        "sent_date DESC",
                                        Integer.toString(size));
                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        getMail(cursor, db, mail);
                        mails.add(mail);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return mails;
            }
        });
        if (mails == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return mails;
    }

	/**
	 * Finds mails the contact sent, or the account's own address sent with the contact in To, Cc
	 * or Bcc, newest first and across all folders. Addresses are matched as "<address>" substrings
	 * of the stored lists, so a stored list must keep the angle brackets around each address for a
	 * hit.
	 */
	public synchronized  List<Mail>  searchMail(final MailAccount account,final String contactEmail) throws LormeRelException {
		if (account == null || (StringUtils.isEmpty(contactEmail))) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
		List<Mail> mails;

        // For contacts ending in this suffix a second form of the address from
        // replace35cnToChinaChannel is matched as well, so mails stored under either form are
        // found.
        if(contactEmail.endsWith("@35.cn")){
            final String contactEmailChinaChannel = cn.lormerel.ares.framework.util.StringUtils.replace35cnToChinaChannel(contactEmail);

			mails = db.execute(true, new DbCallback<List<Mail>>() {
				@Override
				public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
					Cursor cursor = null;
					List<Mail> mails = new ArrayList<Mail>();
					try {
						cursor = db.query("mail",
								null,
								"( from_list LIKE ?  OR from_list LIKE ? ) OR ( from_list LIKE ? AND ( to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? OR to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )".toString(),
								new String[]{
										"%<" + contactEmail + ">%",
										"%<" + contactEmailChinaChannel + ">%",
										"%<" + account.getEmail() + ">%",
										"%<" + contactEmail + ">%",
										"%<" + contactEmail + ">%",
										"%<" + contactEmail + ">%",
										"%<" + contactEmailChinaChannel + ">%",
										"%<" + contactEmailChinaChannel + ">%",
										"%<" + contactEmailChinaChannel + ">%"
								},
								null,
								null,
								"sent_date DESC");
						while (cursor.moveToNext()) {
							Mail mail = new MailBean();
							getMail(cursor, db, mail);
							mails.add(mail);
						}
					} catch (RuntimeException e) {
						Log.d("xxx", e + "");
						throw e;
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return mails;
				}
			});
        }else{
			 // Same query without the second address form, so five arguments bind to five
			 // placeholders.
			 mails = db.execute(true, new DbCallback<List<Mail>>() {
				@Override
				public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
					Cursor cursor = null;
					List<Mail> mails = new ArrayList<Mail>();
					try {
						cursor = db.query("mail",
								null,
								"( from_list LIKE ?  ) OR ( from_list LIKE ? AND (to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )".toString(),
								new String[]{
										"%<" + contactEmail + ">%",
										"%<"+ account.getEmail() +">%",
										"%<"+ contactEmail +">%",
										"%<"+ contactEmail +">%",
										"%<"+ contactEmail +">%"
								},
								null,
								null,
								"sent_date DESC");
						while (cursor.moveToNext()) {
							Mail mail = new MailBean();
							getMail(cursor, db, mail);
							mails.add(mail);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return mails;
				}
			});
		}
		// This method has no empty-result check, unlike the folder queries that throw
		// ERROR_EMPTY_DATA.
		return mails;
	}

	/**
	 * Finds mails between the contact and the account in either direction, newest first and across
	 * all folders. One branch matches the contact as sender with the account in To, Cc or Bcc. The
	 * other matches the account as sender with the contact in To, Cc or Bcc. Unlike searchMail,
	 * mail from the contact to other people does not match.
	 */
	public synchronized  List<Mail>  searchMailToSelf(final MailAccount account,final String contactEmail) throws LormeRelException {
		if (account == null || (StringUtils.isEmpty(contactEmail))) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        List<Mail> mails = db.execute(true, new DbCallback<List<Mail>>() {
	        @Override
	        public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
	            Cursor cursor = null;
	            List<Mail> mails = new ArrayList<Mail>();
	            try {
	                cursor = db.query("mail",
	                                    null,
	                            "( from_list LIKE ? AND (to_list LIKE ?OR cc_list LIKE ?OR bcc_list LIKE ?)  ) OR ( from_list LIKE ? AND (to_list LIKE ? OR cc_list LIKE ? OR bcc_list LIKE ? ) )".toString(),
						new String[]{"%<"+contactEmail+">%","%<"+account.getEmail()+">%","%<"+account.getEmail()+">%","%<"+account.getEmail()+">%","%<"+account.getEmail()+">%","%<"+contactEmail+">%","%<"+contactEmail+">%","%<"+contactEmail+">%"},
	                                    null,
	                                    null,
	                                    "sent_date DESC");
	                while (cursor.moveToNext()) {
	                    Mail mail = new MailBean();
	                    getMail(cursor, db, mail);
	                    mails.add(mail);
	                }
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	            return mails;
	        }
	    });
		return mails;
	}



    /**
     * Searches one folder for key as a substring of the field chosen by searchRange, newest first
     * and without a row limit. Any range besides SUBJECT, SENDER and RECIPIENT searches the HTML
     * body, plain body, subject, sender and To list together.
     */
    public synchronized List<Mail> searchMails(MailAccount account, MailFolder mailFolder, final SearchRange searchRange, String key) throws LormeRelException {

        if (account == null || mailFolder == null || key == null || key.length() == 0) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long folderId = mailFolder.getId();

        final StringBuffer clause = new StringBuffer();
        // the keyword is bound as an argument, not written into the SQL
        final List<String> args = new ArrayList<String>();
        // folder_id is always the first argument, matching the "folder_id = ?" placed before the
        // clause in the query.
        args.add(Long.toString(folderId));
        // For key "abc" the bound pattern is "%abc%", so the match is a substring anywhere in the
        // column.
        String pattern = "%" + key + "%";
        // searchRange must not be null, since switching on a null enum throws NullPointerException
        // before any query.
        switch (searchRange) {
            case SUBJECT:
                clause.append("subject LIKE ?");
                args.add(pattern);
                break;
            case SENDER:
                clause.append("from_list LIKE ?");
                args.add(pattern);
                break;
            case RECIPIENT:
                clause.append("to_list LIKE ?");
                args.add(pattern);
                break;
            default:
                clause.append("( html_text LIKE ?")
                        .append(" OR plain_text LIKE ?")
                        .append(" OR subject LIKE ?")
                        .append(" OR from_list LIKE ?")
                        .append(" OR to_list LIKE ? )");
                // Five copies, one for each ? in the combined clause, so arguments and
                // placeholders stay equal in number.
                for (int i = 0; i < 5; i++) {
                    args.add(pattern);
                }
                break;
        }

        List<Mail> mails = db.execute(true, new DbCallback<List<Mail>>() {
            @Override
            public List<Mail> doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                List<Mail> mails = new ArrayList<Mail>();
                try {
                    cursor = db.query("mail",
                            null,
                            "folder_id = ? AND " + clause.toString(),
                            args.toArray(new String[args.size()]),
                            null,
                            null,
                            "sent_date DESC");
                    while (cursor.moveToNext()) {
                        Mail mail = new MailBean();
                        getMail(cursor, db, mail);
                        mails.add(mail);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return mails;
            }
        });
        if (mails == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return mails;
    }

    /**
     * Fills each given Mail in place from its stored row in this folder, found by uid when set,
     * otherwise by ma_id. A mail with no stored row is left as it was. A mail with neither key
     * throws, and the mails after it are not filled.
     */
    public synchronized void getMails(MailAccount account, MailFolder mailFolder, final List<Mail> mails) throws LormeRelException {
        if (account == null || mailFolder == null || mails == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long folderId = mailFolder.getId();
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
                for (Mail mail : mails) {
                    Long uid = mail.getUid();
                    String maId = mail.getMaId();

                    Cursor cursor = null;
                    try {
                        // uid -1 means unset; only then is ma_id used, and a null or empty ma_id
                        // counts as missing.
                        if (uid != -1) {
                            cursor = db.query("mail",
                                    null,
                                    "folder_id = ? AND uid = ?",
                                    new String[] { Long.toString(folderId), Long.toString(uid) },
                                    null,
                                    null,
                                    null);
                        } else if (maId != null && maId.length() > 0) {
                            cursor = db.query("mail",
                                    null,
                                    "folder_id = ? AND ma_id = ?",
                                    new String[] { Long.toString(folderId), maId },
                                    null,
                                    null,
                                    null);
                        } else {
                            // Thrown inside the callback, so it leaves execute and stops the loop
                            // at this mail.
                            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
                        }
                        while (cursor.moveToNext()) {
                            getMail(cursor, db, mail);
                            break;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Loads the full stored row into the given mail object, found by _id or, when _id is -1, by
     * ma_id, and returns that same object. Neither key set throws ERROR_ILLEGAL_PARAMETER and no
     * matching row throws ERROR_EMPTY_DATA. mailFolder is only checked for null and does not
     * narrow the lookup.
     */
    public synchronized Mail getMail(MailAccount account, MailFolder mailFolder, final Mail mail) throws LormeRelException {
        if (account == null || mailFolder == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long id = mail.getId();
        final String maId = mail.getMaId();
        Mail detailMail = db.execute(true, new DbCallback<Mail>() {
            @Override
            public Mail doDbWork(SQLiteDatabase db) throws LormeRelException {
                Cursor cursor = null;
                try {
                    if (id != -1) {
                        cursor = db.query("mail",
                                null,
                                "_id = ?",
                                new String[] { Long.toString(id) },
                                null,
                                null,
                                null);
                    } else if (maId != null && maId.length() > 0) {
                        cursor = db.query("mail",
                                null,
                                "ma_id = ?",
                                new String[] { maId },
                                null,
                                null,
                                null);
                    } else {
                        throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
                    }
                    // The first row is copied into mail and returned at once; the finally block
                    // still closes the cursor.
                    while (cursor.moveToNext()) {
                        MailDbApi.getMail(cursor, db, mail);
                        return mail;
                    }
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        if (detailMail == null) {
            throw new LormeRelException(ERROR_EMPTY_DATA);
        }
        return detailMail;
    }

    /**
     * Upserts every mail of the list into mailFolder in one callback, each through the private
     * setMail, which also writes the row _id back onto each Mail. A mail that fails throws out of
     * the loop before the later mails are written.
     */
    public synchronized void setMails(MailAccount account, final MailFolder mailFolder, final List<Mail> mails) throws LormeRelException {
        if (account == null || mailFolder == null || mails == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
                for (Mail mail : mails) {
                    MailDbApi.setMail(mailFolder, mail, db);
                }
                return null;
            }
        });
    }


	/**
	 * Writes one attachment row for mail through setMailAttachment; the row's mail_id is taken
	 * from mail.getId(), whatever mail id the attachment itself holds.
	 */
	public synchronized void setAttachment(MailAccount account,MailFolder mailFolder,final Mail mail,final MailAttachment MailAttachment) throws LormeRelException{

		if (account == null || mailFolder == null || mail == null|| MailAttachment == null) {
			throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
		}
		LockableDatabase db = getDatabase(account);
		db.execute(true, new DbCallback<Void>() {
			@Override
			public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
				MailDbApi.setMailAttachment(mail, MailAttachment, db);
				return null;
			}
		});
	}

    /**
     * Checks for a stored mail by _id, then uid within mailFolder, then ma_id. Each key
     * is tried only when it is not its unset marker.
     */
    public synchronized boolean isMailExist(MailAccount account, MailFolder mailFolder, final Mail mail) throws LormeRelException {
        if (account == null || mailFolder == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        final long folderId = mailFolder.getId();
        Boolean isExist = db.execute(true, new DbCallback<Boolean>() {
             @Override
             public Boolean doDbWork(SQLiteDatabase db) throws LormeRelException {
            	 
            	 // The keys are read from mail when the callback runs; -1 marks an unset _id or
            	 // uid.
            	 long id = mail.getId();
            	 long uid = mail.getUid();
            	 String maId = mail.getMaId();
            	 
            	 Cursor cursor;
            	 
            	 if(id != -1){
                     cursor = null;
            		 try {
	                 cursor = db.query("mail",
	                                     null,
	                                     "_id = ?",
	                                     new String[] { Long.toString(id) },
	                                     null,
	                                     null,
	                                     null);
	                     if(cursor.moveToNext()){
	                    	 return true;
	                     }
            		 } finally {
                         if (cursor != null) {
                             cursor.close();
                         }
                     }
            	 }
            	 
            	 // The uid test is limited to mailFolder, while the _id and ma_id tests span every
            	 // folder.
            	 if(uid != -1){
                     cursor = null;
            		 try {
            			   cursor = db.query("mail",
	                                       null,
	                                       "folder_id = ? AND uid = ?",
	                                       new String[] { Long.toString(folderId), Long.toString(uid) },
	                                       null,
	                                       null,
	                                       null);
	                       if(cursor.moveToNext()){
	                      	 return true;
	                       }
            		 } finally {
                         if (cursor != null) {
                             cursor.close();
                         }
                     }
            	 }
            	 
            	 if(maId != Mail.DEFAULT_MA_ID){
                     cursor = null;
            		 try {
            			  cursor = db.query("mail",
	                               null,
	                               "ma_id = ?",
	                               new String[] { maId },
	                               null,
	                               null,
	                               null);
            			if(cursor.moveToNext()){
	               	 	 	return true;
            			}
            		 } finally {
                         if (cursor != null) {
                             cursor.close();
                         }
                     }
            	 }
                 return false;
           }
       });
       // Each test returns true on its first match; false comes only after every tried key found
       // nothing.
       return isExist.booleanValue();
    }
    
    /**
     * Upserts one mail into mailFolder in its own callback and returns the row _id, which setMail
     * also stores on mail.
     */
    public synchronized long setMail(MailAccount account, final MailFolder mailFolder, final Mail mail) throws LormeRelException {
        if (account == null || mailFolder == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        Long id = db.execute(true, new DbCallback<Long>() {
             @Override
             public Long doDbWork(SQLiteDatabase db) throws LormeRelException {
                 return MailDbApi.setMail(mailFolder, mail, db);
             }
         });
        return id.longValue();
    }

    /**
     * Points each mail's row at targetMailFolder, matched by _id or, failing that, by ma_id;
     * mailFolder is only null-checked. A mail matching no row throws and the rest are not moved.
     * Each moved mail object gets the target folder id and uid -1.
     */
    public synchronized void moveMails(MailAccount account, MailFolder mailFolder, final List<Mail> mails, final MailFolder targetMailFolder) throws LormeRelException {
        if (account == null || mailFolder == null || mails == null || targetMailFolder == null) {
        	
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        	
        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
            	// An empty list runs no SQL.
            	if(mails.size()>0){
	                for (Mail mail : mails) {
	                    MailDbApi.moveMail(mail, targetMailFolder, db);
	                }
            	}
                return null;
            }
        });
    }

    /**
     * With directDelete each mail row is removed with its attachment rows and files; otherwise it
     * is moved into the folder of type TRASH. A mail matching no row, or a missing trash folder,
     * throws and stops the loop.
     */
    public synchronized void deleteMails(MailAccount account, MailFolder mailFolder, final List<Mail> mails, final boolean directDelete) throws LormeRelException {
        if (account == null || mailFolder == null || mails == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
            	if(mails.size()>0){
            		 for (Mail mail : mails) {
 	                    MailDbApi.deleteMail(mail, directDelete, db);
 	                }
            	}
                return null;
            }
        });
    }

    /**
     * Copies file into the account's attachment directory under a random name, stores an
     * attachment row for mail pointing at the copy, and appends the attachment to the mail's list.
     * The mail must already have a row (_id not -1) and file must exist. Returns the new
     * attachment _id.
     */
    public synchronized long addAttachment(MailAccount account, MailFolder mailFolder, final Mail mail, final File file
            , final String attachmentName, String attachmentCid) throws LormeRelException {
        if (account == null || mailFolder == null || mail == null || file == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);

        // Checked before copying, so no file is written for a mail without a row or for a missing
        // source.
        if (mail.getId() == -1 || !file.exists()) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        File attFile;
        try { // copy attachment to app directory
            // Naming the copy by a random UUID keeps two attachments with the same display name
            // from sharing one file.
            attFile = new File(getAttachmentPath(account), UUID.randomUUID().toString());
            FileInputStream fin = new FileInputStream(file);
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(attFile);
                IOUtils.copy(fin, fout);
                fout.flush();
            } finally {
                if (fout != null) {
                    fout.close();
                }
                fin.close();
            }
        } catch (IOException e) {
            // Any copy failure surfaces as ERROR_ILLEGAL_PARAMETER.
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        // A null or empty name falls back to the source file's own name.
        String attachmentFileName = attachmentName;
        if (attachmentFileName == null || attachmentFileName.length() == 0) {
            attachmentFileName = file.getName();
        }
        // Id -1 makes setMailAttachment insert a new row; size is read from the copy, path points
        // at the copy, and flag starts at 0 before setIsDownloaded marks it downloaded.
        final MailAttachment mailAttachment = new MailAttachmentBean(-1,
                mail.getId(),
                MailAttachment.DEFAULT_SECTION_ID,
                MailAttachment.DEFAULT_MA_ID,
                attachmentFileName,
                attFile.length(),
                attachmentCid,
                attFile.getPath(),
                "base64",
                0);
        mailAttachment.setIsDownloaded(true);

        // Runs in a separate execute call after the copy, so the file exists before its row does.
        Long attachmentId = db.execute(true, new DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) throws LormeRelException {
                return MailDbApi.setMailAttachment(mail, mailAttachment, db);
            }
        });
        mailAttachment.setId(attachmentId.longValue());

        // The list is created on demand so the caller's Mail shows the new attachment without a
        // reload.
        List<MailAttachment> mailAttachments = mail.getAttachments();
        if (mailAttachments == null) {
            mailAttachments = new ArrayList<MailAttachment>();
            mail.setAttachments(mailAttachments);
        }
        mailAttachments.add(mailAttachment);

        return attachmentId.longValue();
    }

    /**
     * With isAttachmentsOnly, resets every attachment row's path to MailAttachment.DEFAULT_PATH
     * and clears its DOWNLOADED bit, so attachments count as not downloaded; otherwise empties the
     * mail, attachment and folder tables. In both cases every file in the account's attachment
     * directory is then deleted.
     */
    public synchronized void clean(MailAccount account, final boolean isAttachmentsOnly) throws LormeRelException {
        if (account == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        db.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LormeRelException {
                if (isAttachmentsOnly) {
                    // flag & ~DOWNLOADED clears only that bit: a row with it set loses exactly its
                    // value, a row without it keeps its flag unchanged.
                    db.execSQL("UPDATE attachment SET path = "
                            + MailAttachment.DEFAULT_PATH
                            + " , flag = flag & ~"
                            + MailAttachment.Flag.DOWNLOADED.getValue());
                } else {
                    db.execSQL("DELETE FROM mail");
                    db.execSQL("DELETE FROM attachment");
                    db.execSQL("DELETE FROM folder");
                }
                return null;
            }
        });
        File path = getAttachmentPath(account);
        // listFiles returns null when the directory is missing or unreadable, hence the null
        // check.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                // A file that cannot be removed now is scheduled for deletion when the JVM exits.
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /**
     * Deletes the account's database through LockableDatabase.delete and drops it from the cache,
     * so the next getDatabase opens a new one. Attachment files are not touched here.
     */
    public synchronized void delete(MailAccount account) throws LormeRelException {
        if (account == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        db.delete();
        // The key removed is db.getUuid(), while getDatabase stores under account UUID plus
        // UUID_SUFFIX, the same string it passed to the LockableDatabase constructor.
        mDatabases.remove(db.getUuid());
    }



    /**
     * Returns the account's attachment directory from StorageManager, named by account UUID plus
     * UUID_SUFFIX on the database's storage provider. It goes through getDatabase, so it opens the
     * database first if needed.
     */
    public synchronized File getAttachmentPath(MailAccount account) throws LormeRelException {
        if (account == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        StorageManager storageManager = StorageManager.getInstance(mContext);
        if (db == null || storageManager == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        return storageManager.getAttachmentDirectory(account.getUuid() + UUID_SUFFIX,
                db.getStorageProviderId());
    }

    /**
     * Returns the account database's storage file, opening the database first if it is not cached
     * yet.
     */
    public synchronized File getDatabaseFile(MailAccount account) throws LormeRelException {
        if (account == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }
        LockableDatabase db = getDatabase(account);
        return db.getStorageFile();
    }

    /**
     * Returns the cached database for account, or creates, opens and caches one on first use.
     * Callers and this method lock the same instance, so two threads cannot open the same account
     * at once. account must not be null; every caller checks that first.
     */
    private synchronized LockableDatabase getDatabase(MailAccount account) throws LormeRelException {
        String uuid = account.getUuid() + UUID_SUFFIX;
        LockableDatabase database = mDatabases.get(uuid);
        if (database == null) {
            database = new LockableDatabase(mContext, uuid, new MailDbSchema());
            // Every database is placed on this storage provider, which getAttachmentPath also uses
            // for the attachment directory.
            database.setStorageProviderId("Internal Storage");
            // Opened before being cached, so an open that throws leaves nothing in the map and the
            // next call tries again.
            database.open();
            mDatabases.put(uuid, database);
        }
        return database;
    }

    /**
     * Upserts folders by path, depth first: each folder is written before its children, so their
     * parent_id can be its _id. Rows are matched only by path, so a folder whose path changed gets
     * a new row.
     */
    private static void saveFolders(List<MailFolder> mailFolders, long parentId, SQLiteDatabase db) {
        // One ContentValues is reused and cleared for each folder; path is added only for inserts,
        // since updates match on it.
        ContentValues cv = new ContentValues();
        for (MailFolder mailFolder : mailFolders) {
            cv.clear();
            cv.put("parent_id", parentId);
            cv.put("type", mailFolder.getType().getValue());
            cv.put("name", mailFolder.getName());
            cv.put("ma_id", mailFolder.getMaId());
            cv.put("flag", mailFolder.getFlag());

            long id = 0;
            int count = db.update("folder",
                    cv,
                    "path = ?",
                    new String[] { mailFolder.getPath() });
            // No row has this path yet, so the folder is inserted; insert returns the new _id, or
            // -1 if it fails.
            if (count == 0) {
                cv.put("path", mailFolder.getPath());
                id = db.insert("folder", null, cv);
            } else {
                // update does not report the row _id, so it is read back by path for the
                // children's parent_id.
                Cursor cursor = null;
                try {
                    cursor = db.query("folder",
                            null,
                            "path = ?",
                            new String[] { mailFolder.getPath() },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            List<MailFolder> children = mailFolder.getChildren();
            if (children != null && children.size() > 0) {
                saveFolders(children, id, db);
            }
        }
    }

    /**
     * Builds a MailFolderBean from the cursor's current row. The six standard folder types get
     * their localized display name in place of the stored one, and any other type keeps the name
     * column. Parent and children are not set here.
     */
    private static MailFolder getFolder(Cursor cursor, Context context) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        Type type = Type.getTypeByValue(cursor.getInt(cursor.getColumnIndex("type")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));

        switch (type) {
            case INBOX:
                name = context.getString(R.string.mc_inbox_folder_name);
                break;
            case OUTBOX:
                name = context.getString(R.string.mc_outbox_folder_name);
                break;
            case SENT:
                name = context.getString(R.string.mc_sent_folder_name);
                break;
            case DRAFT:
                name = context.getString(R.string.mc_draft_folder_name);
                break;
            case TRASH:
                name = context.getString(R.string.mc_trash_folder_name);
                break;
            case SPAM:
                name = context.getString(R.string.mc_spam_folder_name);
                break;
        }

        return new MailFolderBean(id, type, name, path, maId, flag);
    }

    /**
     * Copies every column of the current row onto mail, parses the four address lists back from
     * their stored strings, and loads the attachments with a separate query on db. The mail is
     * then marked partial.
     */
    private static void getMail(Cursor cursor, SQLiteDatabase db, Mail mail) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
        long uid = cursor.getLong(cursor.getColumnIndex("uid"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        long time = cursor.getLong(cursor.getColumnIndex("sent_date"));
        Date date;
        // A sent_date of -1 marks an unknown date, which is shown as the time the row is read.
        if (time == -1) {
            date = new Date();
        } else {
            date = new Date(time);
        }
        String subject = cursor.getString(cursor.getColumnIndex("subject"));
        String preview = cursor.getString(cursor.getColumnIndex("preview"));

        // Start empty; if reading html_text fails after plain_text succeeded, plain keeps its text
        // and html stays empty.
        String plain = "";
        String html = "";

        try {
            plain = cursor.getString(cursor.getColumnIndex("plain_text"));
            html = cursor.getString(cursor.getColumnIndex("html_text"));
        } catch (OutOfMemoryError e) {
            // bodies too large to load stay as they are
        }
        String from = cursor.getString(cursor.getColumnIndex("from_list"));
        String to = cursor.getString(cursor.getColumnIndex("to_list"));
        String cc = cursor.getString(cursor.getColumnIndex("cc_list"));
        String bcc = cursor.getString(cursor.getColumnIndex("bcc_list"));
        long attCount = cursor.getLong(cursor.getColumnIndex("att_count"));
        String extra = cursor.getString(cursor.getColumnIndex("extra"));
        String exception = cursor.getString(cursor.getColumnIndex("exception"));
        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
        String references = cursor.getString(cursor.getColumnIndex("reference"));
        String lormerelId = cursor.getString(cursor.getColumnIndex("lormerel_id"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));

        mail.setId(id);
        mail.setFolderId(folderId);
        mail.setUid(uid);
        mail.setMaId(maId);
        mail.setDate(date);
        mail.setSubject(subject);
        mail.setPreview(preview);
        mail.setPlain(plain);
        mail.setHtml(html);
        mail.setFrom(MailBean.parseAddressString(from));
        mail.setTo(MailBean.parseAddressString(to));
        mail.setCc(MailBean.parseAddressString(cc));
        mail.setBcc(MailBean.parseAddressString(bcc));
        mail.setAttachmentCount(attCount);
        mail.setExtra(extra);
        mail.setException(exception);
        mail.setMessageId(messageId);
        mail.setReferences(references);
        mail.setLormerelId(lormerelId);
        mail.setFlag(flag);
        // Uses the _id set above, so setId must run before this call.
        mail.setAttachments(getMailAttachments(mail, db));
        mail.setPartial(true);
    }

    /**
     * Returns every attachment row whose mail_id equals the mail's _id, in no set order, or an
     * empty list when none exist.
     */
    private static List<MailAttachment> getMailAttachments(Mail mail, SQLiteDatabase db) {
        Cursor cursor = null;
        List<MailAttachment> mailAttachments = new ArrayList<MailAttachment>();
        try {
            cursor = db.query("attachment",
                    null,
                    "mail_id = ?",
                    new String[] { Long.toString(mail.getId()) },
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                MailAttachment mailAttachment = getMailAttachment(mail, cursor);
                mailAttachments.add(mailAttachment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mailAttachments;
    }

    /**
     * Builds a MailAttachmentBean from the current attachment row and pairs it with a
     * C35Attachment holding the mail's ma_id and the attachment's ma_id, name, size and cid.
     */
    private static MailAttachment getMailAttachment(Mail mail, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long mailId = cursor.getLong(cursor.getColumnIndex("mail_id"));
        String sectionId = cursor.getString(cursor.getColumnIndex("section_id"));
        String maId = cursor.getString(cursor.getColumnIndex("ma_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long size = cursor.getLong(cursor.getColumnIndex("size"));
        String cid = cursor.getString(cursor.getColumnIndex("cid"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        long flag = cursor.getLong(cursor.getColumnIndex("flag"));

        MailAttachment mailAttachment = new MailAttachmentBean(id,
                mailId,
                sectionId,
                maId,
                name,
                size,
                cid,
                path,
                encoding,
                flag);

        // Filled from the bean just built, so both views of the attachment hold the same values.
        C35Attachment maAttachment = new C35Attachment();
        maAttachment.setMailId(mail.getMaId());
        maAttachment.setId(mailAttachment.getMaId());
        maAttachment.setFileName(mailAttachment.getName());
        maAttachment.setFileSize(mailAttachment.getSize());
        maAttachment.setCid(mailAttachment.getCid());
        mailAttachment.setMaAttachment(maAttachment);

        return mailAttachment;
    }

    /**
     * Upserts a mail row and returns its _id. Matching is tried in order _id, then lormerel_id
     * within this folder, then uid, then ma_id; the first key that updates at least one row wins,
     * and only when none match is a new row inserted. Keys left at their "unset" markers are
     * skipped, so a mail with no usable key always becomes a new row.
     */
    private static long setMail(MailFolder mailFolder, Mail mail, SQLiteDatabase db) throws LormeRelException {
        ContentValues cv = new ContentValues();
        cv.put("folder_id", mailFolder.getId());
        // Optional fields are put only when they differ from their unset markers, so an update
        // keeps the stored value. A mail saved again with no bodies leaves plain_text and
        // html_text as stored.
        if (mail.getUid() != -1) {
            cv.put("uid", mail.getUid());
        }
        if (mail.getMaId() != Mail.DEFAULT_MA_ID) {
            cv.put("ma_id", mail.getMaId());
        }
        // getDate must not return null.
        cv.put("sent_date", mail.getDate().getTime());
        cv.put("subject", mail.getSubject());
        if (mail.getPreview() != Mail.DEFAULT_PREVIEW) {
            cv.put("preview", mail.getPreview());
        }
        if (mail.getPlain() != Mail.DEFAULT_PLAIN) {
            cv.put("plain_text", mail.getPlain());
        }
        if (mail.getHtml() != Mail.DEFAULT_HTML) {
            cv.put("html_text", mail.getHtml());
        }
        // Written with generateAddressString, the inverse of the parseAddressString calls in
        // getMail.
        cv.put("from_list", MailBean.generateAddressString(mail.getFrom()));
        cv.put("to_list", MailBean.generateAddressString(mail.getTo()));
        cv.put("cc_list", MailBean.generateAddressString(mail.getCc()));
        cv.put("bcc_list", MailBean.generateAddressString(mail.getBcc()));
        cv.put("att_count", mail.getAttachmentCount());
        cv.put("extra", mail.getExtra());
        cv.put("exception", mail.getException());
        cv.put("message_id", mail.getMessageId());
        cv.put("reference", mail.getReferences());
        cv.put("lormerel_id", mail.getLormerelId());
        cv.put("flag", mail.getFlag());

        int count = 0;
        long folderId = mailFolder.getId();
        long id = mail.getId();
        String lormerelId = mail.getLormerelId();
        long uid = mail.getUid();
        String maId = mail.getMaId();
        Cursor cursor;

        // Each later key is tried only while count is still below 1, so the first key that updates
        // a row decides the _id.
        if (id != -1) {
            count = db.update("mail",
                    cv,
                    "_id = ?",
                    new String[] { Long.toString(id) });
        }
        // The lormerel_id match is scoped to the target folder, so the same lormerel_id in another
        // folder gets its own row.
        if (count < 1 && lormerelId != Mail.DEFAULT_LORMEREL_ID && lormerelId.length() > 0) {
            count = db.update("mail",
                    cv,
                    "lormerel_id = ? AND folder_id = ?",
                    new String[] { lormerelId, Long.toString(folderId) });
            // update does not report the _id, so it is read back with the same condition; if
            // several rows matched, all were updated but the first row's _id is kept.
            if (count > 0) {
                cursor = null;
                try {
                    cursor = db.query("mail",
                            null,
                            "lormerel_id = ? AND folder_id = ?",
                            new String[] { lormerelId, Long.toString(folderId) },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // The uid match is scoped to the target folder, since uids are only unique per folder.
        if (count < 1 && uid != -1) {
            count = db.update("mail",
                    cv,
                    "uid = ? AND folder_id = ?",
                    new String[] { Long.toString(uid), Long.toString(folderId) });
            if (count > 0) {
                cursor = null;
                try {
                    cursor = db.query("mail",
                            null,
                            "uid = ? AND folder_id = ?",
                            new String[] { Long.toString(uid), Long.toString(folderId) },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // Unlike uid and lormerel_id, ma_id matches across all folders, so a row with this ma_id
        // in another folder is updated and moved into mailFolder through the folder_id in cv.
        if (count < 1 && maId != Mail.DEFAULT_MA_ID && maId.length() > 0) {
            count = db.update("mail",
                    cv,
                    "ma_id = ?",
                    new String[] { maId });
            if (count > 0) {
                cursor = null;
                try {
                    cursor = db.query("mail",
                            null,
                            "ma_id = ?",
                            new String[] { maId },
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // insert returns -1 on failure, which the next check turns into an exception.
        if (count < 1) {
            id = db.insert("mail", null, cv);
        }
        if (id == -1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        // Attachment rows are dropped only when the caller already knew this mail's _id; their
        // files on disk are kept, and the attachments in the list are re-inserted after.
        if (mail.getId() != -1) {
            db.delete("attachment",
                    "mail_id = ?",
                    new String[] { Long.toString(mail.getId()) });
        }
        // Set after the delete so the loop below compares attachment mail ids against the final
        // _id.
        mail.setId(id);
        List<MailAttachment> mailAttachments = mail.getAttachments();
        if (mailAttachments != null && mailAttachments.size() > 0) {
            for (MailAttachment mailAttachment : mailAttachments) {
                // Attachments tied to another mail's _id are skipped; unsaved ones (mail_id -1)
                // and this mail's own are written with mail_id set to this mail.
                if (mailAttachment.getMailId() == -1 || mailAttachment.getMailId() == mail.getId()) {
                    MailDbApi.setMailAttachment(mail, mailAttachment, db);
                }
            }
        }

        return id;
    }

    /**
     * Upserts one attachment row for mail, matched by the attachment's _id, then by its ma_id, and
     * inserted when neither matches; returns the _id. mail_id always comes from mail, not from the
     * attachment.
     */
    private static long setMailAttachment(Mail mail, MailAttachment mailAttachment, SQLiteDatabase db) throws LormeRelException {
        ContentValues cv = new ContentValues();
        cv.put("mail_id", mail.getId());
        cv.put("section_id", mailAttachment.getSectionId());
        cv.put("ma_id", mailAttachment.getMaId());
        cv.put("name", mailAttachment.getName());
        cv.put("size", mailAttachment.getSize());
        cv.put("cid", mailAttachment.getCid());
        cv.put("path", mailAttachment.getPath());
        cv.put("encoding", mailAttachment.getEncoding());
        cv.put("flag", mailAttachment.getFlag());

        int count = 0;
        long id = mailAttachment.getId();
        String maId = mailAttachment.getMaId();

        if (id != -1) {
            count = db.update("attachment",
                    cv,
                    "_id = ?",
                    new String[] { Long.toString(id) });
        }
        // The ma_id match ignores mail_id, so any attachment row with this ma_id is rewritten to
        // belong to this mail.
        if (count < 1 && maId != null && maId.length() > 0) {
            count = db.update("attachment",
                    cv,
                    "ma_id = ?",
                    new String[] { maId });
        }
        if (count < 1) {
            id = db.insert("attachment", null, cv);
            if (id != -1) {
                mailAttachment.setId(id);
            }
        }
        if (id == -1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        return id;
    }

    /**
     * Sets the mail row's folder_id to the target, matched by _id and then by ma_id, and throws if
     * no row changed. On success the in-memory mail gets the target folder id and uid -1.
     */
    private static void moveMail(Mail mail, MailFolder targetMailFolder, SQLiteDatabase db) throws LormeRelException {
        ContentValues cv = new ContentValues();
        cv.put("folder_id", targetMailFolder.getId());

        int count = 0;
        long id = mail.getId();
        String maId = mail.getMaId();

        if (id != -1) {
            count = db.update("mail",
                    cv,
                    "_id = ?",
                    new String[] { Long.toString(id) });
        }
        if (count < 1 && maId != null && maId.length() > 0) {
            count = db.update("mail",
                    cv,
                    "ma_id = ?",
                    new String[] { maId });
        }
        if (count < 1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        mail.setFolderId(targetMailFolder.getId());
        // Only the Mail object's uid is reset; the update above changes folder_id alone.
        mail.setUid(-1);
    }

    /**
     * Passes both keys so deleteMail can fall back to ma_id when _id is -1 or matches nothing.
     */
    private static void deleteMail(Mail mail, boolean directDelete, SQLiteDatabase db) throws LormeRelException {
        deleteMail(mail.getId(), mail.getMaId(), directDelete, db);
    }

    /**
     * With directDelete, removes the mail row by _id, or every row with this ma_id after clearing
     * their attachments. Otherwise it moves the matched row to the first folder of type TRASH. In
     * either mode a mail matching no row throws ERROR_ILLEGAL_PARAMETER.
     */
    private static void deleteMail(long id, String maId, boolean directDelete, SQLiteDatabase db) throws LormeRelException {
        int count = 0;

        if (directDelete) {
            if (id != -1) {
                count = db.delete("mail",
                        "_id = ?",
                        new String[] { Long.toString(id) });
            }
            if (count < 1 && maId != null && maId.length() > 0) {
                Cursor cursor = null;
                try {
                    cursor = db.query("mail",
                            null,
                            "ma_id = ?",
                            new String[] { maId },
                            null,
                            null,
                            null);
                    // Attachments are cleared for every row sharing this ma_id before those rows
                    // go, since their _ids cannot be looked up afterwards.
                    while (cursor.moveToNext()) {
                        deleteMailAttachments(cursor.getLong(cursor.getColumnIndex("_id")), db);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                count = db.delete("mail",
                        "ma_id = ?",
                        new String[] { maId });
            }
            if (count < 1) {
                throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
            }

            // Attachments are looked up by the passed id; rows matched through ma_id had theirs
            // removed above.
            if (id != -1) {
                deleteMailAttachments(id, db);
            }
        } else {
            ContentValues cv = new ContentValues();
            // The folder_id written here is the _id of the TRASH folder row read from the folder
            // table.
            long trashId = -1;
            Cursor cursor = null;
            try {
                cursor = db.query("folder",
                        null,
                        "type = ?",
                        new String[] { String.valueOf(MailFolder.Type.TRASH.getValue()) },
                        null,
                        null,
                        null);
                // When several folders have type TRASH, the first row returned is used.
                if (cursor.moveToNext()) {
                    trashId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (trashId == -1) {
                throw new LormeRelException(ERROR_EMPTY_DATA);
            }
            cv.put("folder_id", trashId);
            if (id != -1) {
                count = db.update("mail",
                        cv,
                        "_id = ?",
                        new String[] { Long.toString(id) });
            }
            if (count < 1 && maId != null && maId.length() > 0) {
                count = db.update("mail",
                        cv,
                        "ma_id = ?",
                        new String[] { maId });
            }
            if (count < 1) {
                throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
            }
        }
    }

    /**
     * Keys the attachment cleanup on the mail's _id.
     */
    private static void deleteMailAttachments(Mail mail, SQLiteDatabase db) throws LormeRelException {
        deleteMailAttachments(mail.getId(), db);
    }

    /**
     * Deletes each attachment file listed for mail _id id, then the attachment rows; an id of -1
     * throws before any query. Files are removed first, while their paths can still be read from
     * the rows.
     */
    private static void deleteMailAttachments(long id, SQLiteDatabase db) throws LormeRelException {
        if (id == -1) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        Cursor cursor = null;
        try {
            cursor = db.query("attachment",
                    null,
                    "mail_id = ?",
                    new String[] { Long.toString(id) },
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                if (path != null && path.length() > 0) {
                    new File(path).delete();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.delete("attachment",
                "mail_id = ?",
                new String[] { Long.toString(id) });
    }
}
