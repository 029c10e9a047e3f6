/*
 * Keeps one SQLite-backed chat store per account and provides the reads and writes the chat layer
 * performs on conversations, messages, attachments, groups and group membership. getInstance
 * caches instances by account uuid. Each instance wraps a LockableDatabase opened in the
 * constructor, and every query or update runs inside a DbCallback passed to that database's
 * execute method. Most queries build SQL text, bind caller values as ? arguments and turn each
 * cursor row into a model object through ParseCursorHelper. Deleting messages and conversations is
 * mostly a flag update (f_is_delete, f_delete_state) that the list and count queries filter on,
 * while a few methods remove rows outright.
 */
package cn.lormerel.ares.chat.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.core.mqtt.bean.PendingMqttMessage;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDeliveredEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;
import cn.lormerel.ares.framework.db.LockableDatabase.WrappedException;
import cn.lormerel.ares.framework.db.StorageManager;
import cn.lormerel.ares.framework.db.UnavailableStorageException;
import cn.lormerel.ares.framework.db.preferences.Storage;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.ArrayUtil;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.Utility;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Instances are created only through getInstance, because the constructor is private. Callers hold
 * the shared cached store for their account rather than a private copy.
 */
public class ChatLocalStore implements Serializable {
    public static final int DB_VERSION = 32;
    private static final String TAG = "ChatLocalStore";

    /**
     * Appended to the account uuid to form the database name, so each account gets its own
     * database. For example, uuid abc is opened under the name abc.chat.
     */
    public static final String CHAT_STORE_SUFFIX = ".chat";

    /**
     * Holds one lock object per account uuid. getInstance synchronizes on it, so two threads
     * asking for the same account cannot both construct a store, while requests for different
     * accounts never wait on each other.
     */
    static private ConcurrentMap<String, Object> sAccountLocks = new ConcurrentHashMap<String, Object>();
    /**
     * Cache of constructed stores keyed by account uuid. getInstance adds entries and
     * removeInstance drops them.
     */
    private static ConcurrentMap<String, ChatLocalStore> sLocalStores = new ConcurrentHashMap<String, ChatLocalStore>();

    private final ChatAccount mAccount;
    /**
     * Every query and update in this class goes through this object's execute method. The shown
     * code assigns it only in the constructor.
     */
    private LockableDatabase database;
    private ContentResolver mContentResolver;
    /**
     * Copied from the account in the constructor. It names both the database and the attachment
     * directory that getSize measures.
     */
    protected String uUid = null;
    private final Context mContext;

    /**
     * The storage provider id is set before open so that the database is opened on the account's
     * chosen provider. A failed open is rethrown with a message hinting at missing
     * external-storage permission. Because getInstance caches the store only after construction
     * returns, a failed construction leaves nothing cached.
     */
    private ChatLocalStore(ChatAccount chatAccount, Context context) throws LormeRelException {
        mContext = context;
        mAccount = chatAccount;
        uUid = chatAccount.getUuid();
        database = new LockableDatabase(mContext, uUid + CHAT_STORE_SUFFIX, new StoreSchemaDefinition(ChatLocalStore.this));
        mContentResolver = mContext.getContentResolver();
        database.setStorageProviderId(mAccount.getLocalStorageProviderId());
        try {
            database.open();
        } catch (LormeRelException e) {
            throw new LormeRelException(
                "Chat database open failed"
                + " && May be not obtained WRITE_EXTERNAL_STORAGE permission", e);
        }

    }
    /**
     * Returns the cached store for the account's uuid and creates it on first use. putIfAbsent
     * keeps an existing lock, so every caller for that uuid synchronizes on the same object. The
     * null check inside the lock then allows only one construction per uuid, even under concurrent
     * calls. If the constructor throws, nothing is stored and a later call tries again.
     */
    public static ChatLocalStore getInstance(ChatAccount account, Context context)
        throws LormeRelException {
        String accountUuid = account.getUuid();
        sAccountLocks.putIfAbsent(accountUuid, new Object());

        synchronized (sAccountLocks.get(accountUuid)) {
            ChatLocalStore store = sLocalStores.get(accountUuid);
            if (store == null) {
                store = new ChatLocalStore(account, context);

                sLocalStores.put(accountUuid, store);
            }
            return store;
        }
    }

    /**
     * Moves the database to another storage provider and wraps any failure in a new
     * LormeRelException.
     */
    public void switchLocalStorage(String newStorageProviderId) throws LormeRelException {
        try {
            database.switchProvider(newStorageProviderId);
        } catch (LormeRelException e) {
            throw new LormeRelException("switchLocalStorage() failed", e);
        }
    }

    /**
     * Drops the cached store so that the next getInstance for this account builds a new one. The
     * lock entry in sAccountLocks stays in place. Any exception is logged with the account uuid
     * and not rethrown.
     */
    public static void removeAccount(ChatAccount account) {
        try {
            removeInstance(account);
        } catch (Exception e) {
            MLog.e(TAG, "Failed to reset local store for account " + account.getUuid(), e);
        }
    }

    private static void removeInstance(ChatAccount account) {
        String accountUuid = account.getUuid();
        sLocalStores.remove(accountUuid);
    }

    public ChatAccount getChatAccount() {
        return mAccount;
    }

    /**
     * Looks up the Storage object for this store's context on every call; nothing here keeps a
     * reference to it.
     */
    protected Storage getStorage() {

        return Storage.getStorage(mContext);

    }

    /**
     * Returns the size of the database file plus the sizes of the entries directly inside the
     * account's attachment directory. The attachment directory is resolved for the current
     * provider before the callback runs. When listFiles returns null, for example for a missing
     * directory, it adds zero. Example: a 2000-byte database with attachments of 300 and 700 bytes
     * gives 3000.
     */
    public long getSize() throws LormeRelException {
        final StorageManager storageManager = StorageManager.getInstance(mContext);

        final File attachmentDirectory = storageManager.getAttachmentDirectory(uUid,
                database.getStorageProviderId());

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Long>() {
                @Override
                public Long doDbWork(final SQLiteDatabase db) {
                    File[] files = attachmentDirectory.listFiles();
                    long attachmentLength = 0;
                    if (files != null) {
                        for (File file : files) {
                            if (file.exists()) {
                                attachmentLength += file.length();
                            }
                        }
                    }
                    // The database file is resolved inside the callback, using the provider id
                    // current at that moment.
                    final File dbFile = storageManager.getDatabase(uUid, database.getStorageProviderId());
                    return dbFile.length() + attachmentLength;

                }
            });
        } catch (LormeRelException e) {
            throw new LormeRelException("getSize() failed", e);
        }
    }

    /**
     * Passes straight to LockableDatabase. The instance cached in sLocalStores is left in place.
     */
    public void delete() throws UnavailableStorageException {
        database.delete();
    }

    /**
     * Passes straight to LockableDatabase. The cached instance stays registered, so later calls
     * reuse this same store object.
     */
    public void recreate() throws UnavailableStorageException {
        database.recreate();
    }

    /**
     * Gives callers the wrapped database so they can run their own DbCallback work through the
     * same execute entry point as this class.
     */
    public LockableDatabase getDatabase() {
        return database;
    }

    /**
     * Interface to define a batch operation using setSelection().
     */
    public interface BatchSetSelection {
        /**
         * doBatchSetSelection reads this again on every loop pass, so it should stay constant
         * while a batch run is in progress.
         */
        int getListSize();

        /**
         * Supplies the key bound to the placeholder at that position. index runs from 0 to
         * getListSize() - 1.
         */
        String getListItem(int index);

        /**
         * Receives a fragment of the form " IN (?,?)" together with the matching arguments. The
         * fragment has no column name, so the implementation must put its own column in front of
         * it to form a where clause.
         */
        void doDbWork(final SQLiteDatabase db, String selection, String[] selectArgs) throws UnavailableStorageException;

        /**
         * Called once per batch, after that batch's execute call returns without an exception, not
         * once per whole run.
         */
        void postDbWork();
    }

    /**
     * Perform a database operation multiple times on a list of database keys (small groups at a time).
     *
     * @param selectionCallback Defines the database operation
     * @param batchSize         the maximum size of a batch bounding this.database parameter limitation.
     * @throws LormeRelException
     */
    public void doBatchSetSelection(final BatchSetSelection selectionCallback, final int batchSize) throws LormeRelException {
        final List<String> selectionArgs = new ArrayList<String>();

        // Walks the list in windows of at most batchSize keys. Example: five keys with batchSize 2
        // give three passes starting at 0, 2 and 4. Their selections are " IN (?,?)", " IN (?,?)"
        // and " IN (?)", and postDbWork runs after each pass. batchSize must be at least 1; with
        // 0, count stays 0 and start never advances.
        for (int start = 0; start < selectionCallback.getListSize(); ) {
            final StringBuilder selection = new StringBuilder();

            // Build the parameter substitution string: (?,?,?)
            selection.append(" IN (");
            int count = 0;
            // Set up the messages to be processed
            {
                // count is the smaller of the keys still left and batchSize, so the final window
                // may be shorter than the others.
                count = Math.min(selectionCallback.getListSize() - start, batchSize);
                final int end = start + count;
                for (int i = start; i < end; i++) {
                    // The first key gets a bare ? and each later key gets a leading comma, which
                    // produces ?,?,? with no trailing comma.
                    if (i > start) {
                        selection.append(",?");
                    } else {
                        selection.append("?");
                    }
                    selectionArgs.add(selectionCallback.getListItem(i));
                }
            }

            selection.append(")");


            try {
                // Each batch runs in its own execute call with true as the first argument.
                // postDbWork follows only after that call has returned.
                database.execute(true, new DbCallback<Void>() {

                    @Override
                    public Void doDbWork(SQLiteDatabase db) throws WrappedException,
                            UnavailableStorageException {

                        selectionCallback.doDbWork(db,selection.toString(),selectionArgs.toArray(ArrayUtil.EMPTY_STRING_ARRAY));
                        return null;
                    }
                });
                selectionCallback.postDbWork();
            }catch (WrappedException e) {
                // A WrappedException is unwrapped and its cause is rethrown. This assumes the
                // cause is a LormeRelException; any other cause would fail with a
                // ClassCastException.
                throw ((LormeRelException) e.getCause());
            } catch (LormeRelException e) {
                // Any other LormeRelException from execute is wrapped with this method's name. The
                // loop stops at the first failing batch, so later keys are never processed.
                throw new LormeRelException("doBatchSetSelection() failed", e);
            }


            // Reset the fixed array of selection arguments for the next batch.
            selectionArgs.clear();

            // Increment by batch size.
            start += count;
        }
    }

    /**
     * Inserts cv with SQLite's REPLACE conflict handling. If the row clashes with an existing one
     * on a unique or primary key, the old row is deleted and the new one inserted, so columns
     * absent from cv take their defaults instead of keeping old values. The save-or-update methods
     * in this class rely on this.
     */
    public void insertOrReplace(final String table, final ContentValues cv) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                return null;
            }
        });
    }

    /**
     * Removes the pending row whose id matches. A LormeRelException is printed and not rethrown,
     * so callers cannot tell whether the row was removed.
     */
    public void deleteMQTTPendingByMsgId(final String id)  {
         try {
             database.execute(false, new DbCallback<Void>() {
                 @Override
                 public Void doDbWork(final SQLiteDatabase db) throws WrappedException  {
                     db.delete("tb_mqtt_pending", "id=?", new String[]{id});
                     return null;
                 }
             });
         }catch (LormeRelException e){
             e.printStackTrace();
         }
    }


    public void saveMQTTPendingMessage(final PendingMqttMessage pendingMqttMessage) {
    }

    /**
     * Writes the whole conversation through insertOrReplace, which makes its own database.execute
     * call from inside this callback. Unlike updateChatConversation, this creates the row when no
     * conversation with that key exists yet.
     */
    public void saveOrUpdateChatConversation(final Conversation conversationBean) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                ContentValues contentValues = ParseCursorHelper.parseValuesUpdateChatConversation
                        (conversationBean);
                insertOrReplace("tb_conversation_list", contentValues);
                return null;
            }
        });
    }

    /**
     * Returns every conversation whose f_delete_state is not 1, in whatever order SQLite returns
     * them, with no sorting or limit. An empty table gives an empty list.
     */
    public List<Conversation>  getAllLocalConversation() throws LormeRelException {
        final List<Conversation> localConversationList = new LinkedList<Conversation>();
        database.execute(false, new DbCallback<Void>()  {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_conversation_list")
                        .append(" WHERE ")
                        .append("f_delete_state")
                        .append(" != ")
                        .append("1");

                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    while (cursor.moveToNext()) {
                        Conversation conversationBean = ParseCursorHelper
                                .parseCursorChatConversation(cursor);

                        localConversationList.add(conversationBean);

                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });
        return localConversationList;
    }

    /**
     * Chooses one of three queries. For a non-helper account with isShowGroupList false, it
     * returns all conversations not in delete state 1. With isShowGroupList true, it returns only
     * group-type conversations, whatever their delete state or the account. For a helper account
     * with isShowGroupList false, it returns the first case's result capped at 200 rows.
     */
    public List<Conversation>  listLocalConversation(
            final boolean isShowGroupList) throws LormeRelException {
        final List<Conversation> localConversationList = new LinkedList<Conversation>();
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();

                    // The helper-account check uses the account's email. Its result only matters
                    // when isShowGroupList is false.
                    if (!ChatHelper.isHelperAccount(getChatAccount().getEmail()) &&
                            !isShowGroupList) {
                        // All three branches sort by f_sticked_time, then f_is_sticked, then last
                        // message time, each descending. Unpinning writes f_sticked_time 0 in
                        // updateConversationStickedState, so pinned rows carry a positive time and
                        // sort ahead, most recently pinned first. Among unpinned rows, the latest
                        // message comes first.
                        sqlBuffer.append("SELECT * FROM ")
                            .append("tb_conversation_list")
                            .append(" WHERE ")
                            .append("f_delete_state")
                            .append(" != ")
                            .append("1")
                            .append(" ORDER BY ")
                            .append("f_sticked_time")
                            .append(" DESC , ")
                            .append("f_is_sticked")
                            .append(" DESC ,")
                            .append("f_last_msg_send_time")
                            .append(" DESC");
                    } else if (isShowGroupList){
                        // The group filter compares against an enum ordinal, so the meaning of
                        // stored f_chat_type values depends on the constant order in ChatTypeEnum.
                        sqlBuffer.append("SELECT * FROM ")
                            .append("tb_conversation_list")
                            .append(" WHERE ")
                            .append("f_chat_type")
                            .append(" =  " + ChatTypeEnum.CHAT_GROUP.ordinal())
                            .append(" ORDER BY ")
                            .append("f_sticked_time")
                            .append(" DESC , ")
                            .append("f_is_sticked")
                            .append(" DESC ,")
                            .append("f_last_msg_send_time")
                            .append(" DESC");
                    } else {
                        // Same query as the first branch, with LIMIT 200 added.
                        sqlBuffer.append("SELECT * FROM ")
                            .append("tb_conversation_list")
                            .append(" WHERE ")
                            .append("f_delete_state")
                            .append(" != ")
                            .append("1")
                            .append(" ORDER BY ")
                            .append("f_sticked_time")
                            .append(" DESC , ")
                            .append("f_is_sticked")
                            .append(" DESC ,")
                            .append("f_last_msg_send_time")
                            .append(" DESC")
                            .append(" LIMIT 200 ");
                    }
                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    while (cursor.moveToNext()) {
                        Conversation conversationBean = ParseCursorHelper
                                .parseCursorChatConversation(cursor);

                        localConversationList.add(conversationBean);

                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });
        return localConversationList;
    }

    /**
     * Returns the first row whose f_peer_id equals peerId, or null when there is none. Any
     * exception while querying or parsing is printed and also yields null, so null does not tell a
     * missing row apart from a failure.
     */
    public Conversation getChatConversationByPeerId(final String peerId) throws LormeRelException {
        return database.execute(true, new DbCallback<Conversation>() {
            @Override
            public Conversation doDbWork(final SQLiteDatabase db) throws WrappedException  {
                Cursor cursor = null;
                Conversation conversationBean = null;

                try {
                    StringBuffer sqlBuffer = new StringBuffer();

                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_conversation_list")
                        .append(" WHERE ")
                        .append("f_peer_id")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{peerId});
                    if (cursor.moveToFirst()) {

                        conversationBean =ParseCursorHelper
                                .parseCursorChatConversation(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return conversationBean;
            }
        });
    }

    /**
     * Updates the row matching the conversation's peer id with the values ParseCursorHelper builds
     * from it. When no row has that peer id, nothing is written. The method synchronizes on this
     * store, the same monitor the group member writes take.
     */
    public synchronized void updateChatConversation(final Conversation conversationBean) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = ParseCursorHelper.parseValuesUpdateChatConversation
                        (conversationBean);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = new String[]{conversationBean.getPeerId()};

                db.update("tb_conversation_list", contentValues, whereClause,
                        whereArgs);

                return null;
            }
        });
    }

    /**
     * 根据消息更新会话
     *
     * @param chatMessage 消息实体
     * @throws LormeRelException
     */
    public void updateChatConversation(ChatMessage chatMessage) throws LormeRelException {
        // Builds a Conversation that carries only the peer id and the message's content, type and
        // time, then updates through the overload above. Which columns end up written depends on
        // what parseValuesUpdateChatConversation produces for the fields left unset here.
        Conversation conversationBean = new Conversation();
        conversationBean.setPeerId(chatMessage.getConversationId());
        conversationBean.setLastMsgContent(chatMessage.getMessageContent());
        conversationBean.setLastMsgType(chatMessage.getMessageType());
        conversationBean.setLastMsgSendTime(chatMessage.getTime());
        updateChatConversation(conversationBean);
    }

    /**
     * Stores the full message row through insertOrReplace, so an existing row with the same key is
     * replaced as a whole rather than merged.
     */
    public void saveOrUpdateChatMessage(final ChatMessage message) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                ContentValues contentValues = ParseCursorHelper.parseValuesUpdateChatMessage
                        (message);
                insertOrReplace("tb_chat_message", contentValues);
                return null;
            }
        });
    }

    /**
     * Returns up to count non-deleted messages of one conversation, oldest first. The query takes
     * the newest rows by descending f_time, and the list is then reversed. With messages at times
     * 1 to 10 and count 3, SQLite yields 10, 9, 8 and the caller gets 8, 9, 10. Unlike the paging
     * overload, this one also returns incomplete messages.
     */
    public List<ChatMessage> listLocalChatMessage(final String conversationUid, final int count)
            throws LormeRelException {
        final List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    // count is concatenated into the SQL text as a decimal number. In SQLite a
                    // negative LIMIT means no upper bound.
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_message")
                        .append(" WHERE ")
                        .append("f_conversation_id")
                        .append("=? and ")
                        .append("f_is_delete")
                        .append("=0")
                        .append(" ORDER BY ")
                        .append("f_time")
                        .append("  desc")
                        .append(" LIMIT " + String.valueOf(count));
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{conversationUid});
                    while (cursor.moveToNext()) {
                        final ChatMessage chatMessageBean = ParseCursorHelper
                                .parseCursorChatMessage(cursor);

                        // Only image, file and sound messages load their attachment. Each load
                        // goes through getChatAttachmentById, which makes its own execute call per
                        // row. Messages with a null attachment id get no attachment.
                        switch (chatMessageBean.getMessageType()) {
                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessageBean.getAttachmentId() != null) {
                                    chatMessageBean.setAttachment(getChatAttachmentById(
                                            chatMessageBean
                                                    .getAttachmentId()));
                                }
                                break;
                        }
                        localChatMessageList.add(chatMessageBean);
                    }
                    // Reversal turns the newest-first query order into the oldest-first order
                    // returned to the caller.
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });


        return localChatMessageList;
    }

    /**
     * Loads the page before a given time: up to count non-deleted, complete messages of the
     * conversation strictly older than time, returned oldest first. To page backwards, a caller
     * passes the f_time of the oldest message it already holds. The strict comparison also skips
     * other messages with exactly that time.
     */
    public List<ChatMessage> listLocalChatMessage(final String conversationId, final int count,
            final long time) throws LormeRelException {
        final List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_message")
                        .append(" WHERE ")
                        .append("f_conversation_id")
                        .append("=? and ")
                        .append("f_time")
                        .append("< ? ")
                        .append(" and ")
                        .append("f_is_delete")
                        .append("=0")
                        .append(" and ")
                        .append("f_is_incomplete")
                        .append("=0 ")
                        .append(" ORDER BY ")
                        .append("f_time")
                        .append("  desc")
                        .append(" LIMIT " + String.valueOf(count));
                    // The SQL text is logged before it runs; the bound conversation id and time
                    // are not part of it.
                    MLog.i(TAG,sqlBuffer.toString());
                    // The time bound is passed as a string argument alongside the conversation id.
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{conversationId, String
                            .valueOf(time)});

                    while (cursor.moveToNext()) {
                        final ChatMessage chatMessageBean = ParseCursorHelper
                                .parseCursorChatMessage(cursor);
                        switch (chatMessageBean.getMessageType()) {

                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessageBean.getAttachmentId() != null) {
                                    chatMessageBean.setAttachment(getChatAttachmentById(
                                            chatMessageBean
                                                    .getAttachmentId()));
                                }
                                break;
                        }
                        localChatMessageList.add(chatMessageBean);
                    }
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });


        return localChatMessageList;
    }

    /**
     * 根据attachmentId查询ChatAttachmentMsg实体
     *
     * @param attachmentId
     * @return
     * @throws LormeRelException
     */
    public ChatAttachmentMsg getChatAttachmentById(final String attachmentId) throws
            LormeRelException {

        // Returns the first attachment row with this id, or null. An exception while querying or
        // parsing is printed and also gives null.
        return database.execute(false, new DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(final SQLiteDatabase db) throws WrappedException  {
                Cursor cursor = null;
                ChatAttachmentMsg chatAttachment = null;

                try {
                    StringBuffer sqlBuffer = new StringBuffer();

                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_attachment")
                        .append(" WHERE ")
                        .append("f_attachment_id")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{attachmentId});
                    if (cursor.moveToFirst()) {
                        chatAttachment = ParseCursorHelper
                                .parseCursorChatAttachment(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachment;
            }
        });
    }

    /**
     * 根据附件MD5查询ChatAttachmentMsg实体
     *
     * @param MD5
     * @return
     * @throws LormeRelException
     */
    public ChatAttachmentMsg getChatAttachmentByMD5(final String MD5) throws LormeRelException {
        // Looks up by f_attachment_md5 instead of by id. When several rows share the hash, the
        // first row SQLite returns is used. A failure is printed and gives null.
        return database.execute(false, new DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(final SQLiteDatabase db)
                    throws WrappedException  {

                Cursor cursor = null;
                ChatAttachmentMsg chatAttachment = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_attachment")
                        .append(" WHERE ")
                        .append("f_attachment_md5")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{MD5});
                    if (cursor.moveToFirst()) {
                        chatAttachment = ParseCursorHelper
                                .parseCursorChatAttachment(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachment;
            }
        });
    }

    /**
     * 根据附件CHECKSUM查询ChatAttachmentMsg实体
     *
     * @throws LormeRelException
     */
    public ChatAttachmentMsg getChatAttachmentByChecksum(final String attachmentChecksum) throws
            LormeRelException {

        // Looks up by f_attachment_checksum. Like the id and MD5 lookups, it returns the first
        // match or null, and a failure is printed and gives null.
        return database.execute(false, new DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(final SQLiteDatabase db)
                    throws WrappedException {
                // A null checksum returns null before any query runs.
                if (attachmentChecksum == null) {
                    return null;
                }
                Cursor cursor = null;
                ChatAttachmentMsg chatAttachment = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_attachment")
                        .append(" WHERE ")
                        .append("f_attachment_checksum")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{attachmentChecksum});
                    if (cursor.moveToFirst()) {
                        chatAttachment = ParseCursorHelper
                                .parseCursorChatAttachment(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachment;
            }
        });
    }

    /**
     * @param msgId
     * @return
     */
    public boolean isChatMessageExists(final String msgId) throws LormeRelException {
        // Returns true only when a complete row (f_is_incomplete = 0) has this uid, so a message
        // stored as incomplete counts as absent. The query selects just the uid column, and the
        // answer is whether any row came back.
        return (Boolean) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT ")
                    .append("f_message_uid")
                    .append(" FROM ")
                    .append("tb_chat_message")
                    .append(" WHERE ")
                    .append("f_message_uid")
                    .append("=?")
                    .append(" AND ")
                    .append("f_is_incomplete")
                    .append("= 0 ");

                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{msgId});
                    return Boolean.valueOf(cursor.moveToFirst());
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });

    }

    /**
     * 根据会话ID判断会话是否已经永久被删除
     *
     * @param peerId
     * @return
     */
    public boolean isConversationDelete(final String peerId) throws LormeRelException {

        // Returns false straight away for a null or empty peerId, and also when the peer has no
        // row. Otherwise it reads the first row and treats any non-zero f_delete_state as deleted,
        // whereas the list queries hide only state 1. The query groups by f_delete_state, so rows
        // in different states give one row each, and only the first is checked.
        return (Boolean) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException  {
                Cursor cursor = null;
                try {
                    if (StringUtils.isEmpty(peerId)) return false;

                    String selection = "f_peer_id=?";

                    cursor = db.query("tb_conversation_list", null,
                            selection,
                            new String[]{peerId}, "f_delete_state", null,
                            null, null);
                    if (cursor.moveToFirst()) {
                        int deleteStatus = cursor.getInt(cursor.getColumnIndex("f_delete_state"));
                        if (deleteStatus != 0) {
                            return true;
                        }
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return false;
            }
        });

    }


    /**
     * 根据消息ID更新消息的发送状态
     *
     * @param msgId     消息ID
     * @param sendState 要更新的发送状态
     * @throws LormeRelException
     */
    public void updateChatMessageSendState(final String msgId, final ChatSendStatusEnum sendState)
            throws LormeRelException {
        // Stores the enum's ordinal in f_message_state. updateChatMessageDeliveredState writes the
        // same column with a different enum, so the last write wins. Reordering either enum's
        // constants changes the meaning of rows already stored.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_message_state", sendState.ordinal());
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    public void updateConversationSendState(final String peerId, final ChatSendStatusEnum
            sendState) throws LormeRelException {
        // Stores the ordinal of sendState in the conversation's f_send_state. Rows for other peers
        // are untouched, and a peer with no row updates nothing.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_send_state", sendState.ordinal());
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新消息列表显示的最后一条聊天消息
     *
     * @param conversationBean 消息实体
     * @throws LormeRelException
     */
    public void updateConversationLastMessage(final Conversation conversationBean)
            throws LormeRelException {
        // With a non-null conversation and peer id, overwrites the five last-message columns of
        // that peer's row. getLastMsgType() and getSendState() must be non-null, because their
        // ordinals are read.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                if (conversationBean != null && conversationBean.getPeerId() != null) {
                    values.put("f_last_msg_sender_name", conversationBean
                            .getLastMsgSenderName());
                    values.put("f_last_msg_send_content", conversationBean
                            .getLastMsgContent());
                    values.put("f_last_msg_send_type", conversationBean
                            .getLastMsgType().ordinal());
                    values.put("f_last_msg_send_time", conversationBean
                            .getLastMsgSendTime());
                    values.put("f_send_state", conversationBean.getSendState
                            ().ordinal());
                    String whereClause = "f_peer_id=?";
                    String[] whereArgs = {conversationBean.getPeerId()};
                    db.update("tb_conversation_list", values, whereClause,
                            whereArgs);
                } else {
                    values.put("f_last_msg_sender_name", "");
                    values.put("f_last_msg_send_content", "");
                    values.put("f_last_msg_send_type", ChatMessageTypeEnum.TEXT
                            .ordinal());
                    values.put("f_last_msg_send_time", 0);
                }
                return null;
            }
        });
    }

    public void updateConversationLastMessageContent(final String peerId, final String
            content) throws LormeRelException {
        // Changes only the preview text. Sender name, type, time and send state keep their stored
        // values.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();

                values.put("f_last_msg_send_content", content);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 根据消息ID更新消息的送达状态
     *
     * @param msgId
     * @param chatDelivered 要更新的送达状态
     * @throws LormeRelException
     */
    public void updateChatMessageDeliveredState(final String msgId, final ChatDeliveredEnum
            chatDelivered)
            throws LormeRelException {
        // Writes the delivered-state ordinal into f_message_state, the column also used for the
        // send state.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_message_state", chatDelivered.ordinal());
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 标记一个会话的所有消息为已读状态
     *
     * @param peerId
     * @throws LormeRelException
     */
    public void markAllMessagesAsRead(final String peerId) throws LormeRelException {
        // Sets f_is_read on every message of the conversation, soft-deleted ones included, then
        // zeroes the conversation's unread counter through markConversationAsRead. The two updates
        // run in separate execute calls. If the second fails, the messages stay marked while the
        // counter keeps its old value.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_read", 1);
                String whereClause = "f_conversation_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });

        markConversationAsRead(peerId);
    }

    /**
     * 标记一个会话未读消息数为0
     *
     * @param peerId
     * @throws LormeRelException
     */
    public void markConversationAsRead(final String peerId) throws LormeRelException {
        // Only the conversation counter changes here; message rows are not touched, unlike in
        // markAllMessagesAsRead.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_untreated_count", 0);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 清除一个会话在本地记录的@标记
     *
     * @param peerId 会话peerId
     * @throws UnavailableStorageException
     */
    public void cleanConversationAtNotify(final String peerId) throws Exception {
        // Resets f_at_me_flag to 0 for this peer. The method is declared to throw Exception, so
        // callers must catch broadly.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();

                values.put("f_at_me_flag", 0);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 标记一个会话的所有群通知为已读
     *
     * @param peerId
     * @throws LormeRelException
     */
    public void markConversationGroupNoticeAsRead(final String peerId) throws LormeRelException {
        // Zeroes f_unread_notice_count, the column that updateConversationGroupUnreadNotifyState
        // sets to an arbitrary count.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_unread_notice_count", 0);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 统计一个会话中所有消息数量
     *
     * @param peerId
     * @return
     * @throws LormeRelException
     */
    public int getAllMessagesCount(final String peerId) throws LormeRelException {

        // COUNT(*) always yields exactly one row, so moveToFirst lands on it and getInt(0) reads
        // the total, which is zero for an unknown peer. No flag is filtered, so soft-deleted and
        // incomplete messages are counted too.
        return (Integer) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT COUNT(*) FROM ")
                    .append("tb_chat_message")
                    .append(" WHERE ")
                    .append("f_conversation_id")
                    .append("=?");

                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{peerId});
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }

            }
        });
    }

    /**
     * 获取会话@param
     *
     * @param peerId
     * @return
     * @throws UnavailableStorageException
     */
    public String getDraftParam(final String peerId) throws Exception {

        // Starts from an empty string, which is replaced by the stored f_draft_at_param only when
        // a row for the peer exists.
        return (String) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                String atParam = "";
                sqlBuffer.append("SELECT ")
                    .append("f_draft_at_param")
                    .append(" FROM ")
                    .append("tb_conversation_list")
                    .append(" WHERE ")
                    .append("f_peer_id")
                    .append(" = ? ");
                Cursor cursor = null;

                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{peerId});
                    if (cursor.moveToFirst()) {
                        atParam = cursor.getString(0);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return atParam;
            }
        });
    }

    /**
     * 根据peerId更新对应会话的草稿内容。
     *
     * @param peerId
     * @param txtMsgContent
     * @param isSave
     * @throws LormeRelException
     */
    public void updateChatDraft(final String peerId, final String txtMsgContent, boolean isSave)
            throws LormeRelException {
        // Writes the draft text for the peer; a peer with no row updates nothing. An
        // UnavailableStorageException is printed and swallowed, while any other failure from
        // execute reaches the caller.
        try {
            database.execute(false, new DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("f_draft_content", txtMsgContent);

                    String whereClause = "f_peer_id=?";
                    String[] whereArgs = {peerId};
                    db.update("tb_conversation_list", contentValues,
                            whereClause, whereArgs);
                    return null;
                }
            });
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据peerId更新会话内容@人的参数(注：String数据)
     *
     * @param peerId
     * @param atParam
     * @throws UnavailableStorageException
     */
    public void updateDraftAtParam(final String peerId, final String atParam) throws Exception {
        // Stores the @-mention parameters as one string in f_draft_at_param, which getDraftParam
        // reads back. Storage-unavailable errors are printed and swallowed.
        try {
            database.execute(false, new DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("f_draft_at_param", atParam);

                    String whereClause = "f_peer_id = ? ";
                    String[] whereArgs = new String[]{peerId};
                    db.update("tb_conversation_list", contentValues,
                            whereClause, whereArgs);
                    return null;
                }
            });
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdateAttachment(final ChatAttachmentMsg attachment) throws
            LormeRelException {
        // Stores the whole attachment through insertOrReplace, replacing any row with the same
        // key. The getters above then find it by id, MD5 or checksum.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                ContentValues contentValues = ParseCursorHelper.parseValuesUpdateChatAttachment
                        (attachment);
                insertOrReplace("tb_chat_attachment", contentValues);
                return null;
            }
        });
    }

    /**
     * 更新附件状态
     *
     * @param attchmentId
     * @param attachmentState
     * @throws LormeRelException
     */
    public void updateAttachmentStateByAttchmentId(final String attchmentId, final
    ChatAttachmentStateEnum attachmentState) throws LormeRelException {
        // Stores the ordinal of the attachment state. An unknown attachment id changes nothing.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_attachment_state", attachmentState.ordinal
                        ());
                String whereClause = "f_attachment_id=?";
                String[] whereArgs = {attchmentId};
                db.update("tb_chat_attachment", contentValues, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新附件在本地的路径
     *
     * @param attchmentId
     * @param localPath
     * @throws LormeRelException
     */
    public void updateAttachmentLocalPathByAttchmentId(final String attchmentId, final String
            localPath) throws LormeRelException {
        // Changes only the local file path of the attachment row matched by id; other attachment
        // columns stay as stored.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_attachment_localpath", localPath);
                String whereClause = "f_attachment_id=?";
                String[] whereArgs = {attchmentId};
                db.update("tb_chat_attachment", contentValues, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    public void updateChatMessageAttachmentId(final String msgId, final String attachmentId)
            throws LormeRelException {
        // Links a message to an attachment row. After this, the list queries load that attachment
        // for image, file and sound messages.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_attachment_id", attachmentId);
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新消息的消息内容
     *
     * @param msgId
     * @param msgContent
     * @throws LormeRelException
     */
    public void updateChatMessageContent(final String msgId, final String msgContent) throws
            LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_message_content", msgContent);
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新聊天记录 是否撤回
     **/
    public void updateChatMessageWithRecall(final ChatMessage chatMessage) throws
            LormeRelException {
        // Rewrites the recall flag, content and message type of the message identified by
        // getMsgId(). f_repeal_content is written only when the value is non-null, so a null keeps
        // the old stored value. getMessageType() must be non-null because its ordinal is stored.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_recall", chatMessage.getRecall() ? 1 : 0);
                values.put("f_message_content", chatMessage.getMessageContent
                        ());
                if (chatMessage.getRepealContent() != null) {
                    values.put("f_repeal_content", chatMessage
                            .getRepealContent());
                }
                values.put("f_messagetype", chatMessage.getMessageType()
                        .ordinal());
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {chatMessage.getMsgId()};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 标记附件为已读状态
     *
     * @param attachmentId
     * @throws LormeRelException
     */
    public void markVoiceMessagesAsReadById(final String attachmentId) throws LormeRelException {
        // Sets f_attachment_is_voice_readed to 1 on the attachment row. The row is keyed by
        // attachment id, not by message id.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_attachment_is_voice_readed", 1);

                String whereClause = "f_attachment_id=?";
                String[] whereArgs = {attachmentId};
                db.update("tb_chat_attachment", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 根据消息ID标记一条消息为被删除状态
     *
     * @param msgId
     * @throws LormeRelException
     */
    public void deleteChatMessageByMsgId(final String msgId) throws LormeRelException {
        // Soft delete: setting f_is_delete to 1 hides the message from listLocalChatMessage and
        // searchLocalChatMessage. getChatMessageByMsgId and getAllMessagesCount still see it.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_delete", 1);
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 根据消息ID获取消息对象
     *
     * @param msgId 消息ID
     * @return 消息对象
     * @throws LormeRelException
     */
    public ChatMessage getChatMessageByMsgId(final String msgId) throws LormeRelException {
        // A null msgId returns null before any query. The lookup ignores f_is_delete and
        // f_is_incomplete and, unlike the list methods, does not load the attachment. Failures are
        // printed and give null.
        return database.execute(false, new DbCallback<ChatMessage>() {
            @Override
            public ChatMessage doDbWork(final SQLiteDatabase db) throws WrappedException {
                if (msgId == null) {
                    return null;
                }
                Cursor cursor = null;
                ChatMessage chatMessage = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_message")
                        .append(" WHERE ")
                        .append("f_message_uid")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{msgId});
                    if (cursor.moveToFirst()) {
                        chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatMessage;
            }
        });
    }

    /**
     * 根据会话ID获取最后一条消息对象
     *
     * @param peerId 会话ID
     * @return 消息对象
     * @throws LormeRelException
     */
    public ChatMessage getLastChatMessageByMsgPeerId(final String peerId) throws LormeRelException {
        // Sorts the conversation's messages by ascending f_time and reads the last row, which is
        // the newest. The query has no LIMIT, so the cursor spans every message of the peer,
        // deleted ones included.
        return database.execute(false, new DbCallback<ChatMessage>() {
            @Override
            public ChatMessage doDbWork(final SQLiteDatabase db) throws WrappedException {
                if (peerId == null) {
                    return null;
                }
                Cursor cursor = null;
                ChatMessage chatMessage = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_message")
                        .append(" WHERE ")
                        .append("f_conversation_id")
                        .append("  = ?")
                        .append(" ORDER BY ")
                        .append("f_time")
                        .append(" ASC");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{peerId});
                    if (cursor.moveToLast()) {

                        chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatMessage;
            }
        });
    }

    /**
     * 根据conversationId删除会话
     *
     * @param peerId
     * @throws LormeRelException
     */
    public void deleteConversationByPeerId(final String peerId) throws
            LormeRelException {
        // Hard delete of the conversation row, as opposed to updateConversationDeleteState, which
        // only flags it. The conversation's messages stay in tb_chat_message.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();

                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.delete("tb_conversation_list", whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 根据conversationId设置会话的删除状态
     *
     * @param peerId
     * @param deleteState
     * @throws LormeRelException
     */
    public void updateConversationDeleteState(final String peerId, final int deleteState) throws
            LormeRelException {
        // The list queries filter on f_delete_state != 1, while isConversationDelete treats any
        // non-zero value as deleted. The value chosen here therefore decides which of them still
        // see the conversation.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_delete_state", deleteState);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 根据conversationId设置会话的置顶状态
     *
     */
    public void updateConversationStickedState(final String peerId, final int stickedState) throws
            LormeRelException {
        // Pinning stamps f_sticked_time with ChatHelper.getRealServerTime(). When stickedState is
        // 0, the second put replaces that entry with 0, since ContentValues keeps one value per
        // key. Example: pinning at server time 5000 stores (1, 5000) and unpinning stores (0, 0).
        // The descending sort in listLocalConversation then puts the 5000 row first.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_sticked", stickedState);
                values.put("f_sticked_time", ChatHelper.getRealServerTime());
                if (stickedState == 0) {
                    values.put("f_sticked_time", 0);
                }
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);

                return null;
            }
        });
    }

    /**
     * 更新某个会话未读消息数量
     *
     */
    public void updateConversationUnreadMsgCount(final String peerId, final int count) throws
            LormeRelException {
        // Sets the counter to an absolute value rather than adding to it.
        // getConversationTotalUnreadCount sums these counters.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_untreated_count", count);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * A null list is ignored. Otherwise every member is written in one execute call: first its own
     * row in tb_group_members, then its link in tb_member_group_relation, both with REPLACE so
     * repeated saves overwrite. The link identifies the member by Md5Utils.getMd5 of the email.
     * Synchronizing on this store serializes these writes with saveOrUpdateGroupMember and
     * updateChatConversation.
     */
    public void saveOrUpdateGroupMembers(final String groupUid, final List<GroupMember>
            cgroupMemberList) throws LormeRelException {
        if (null == cgroupMemberList) {
            return;
        }
        synchronized (this) {
            database.execute(true, new DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                    for (int i = 0; i < cgroupMemberList.size(); i++) {

                        GroupMember cgroupMember = cgroupMemberList.get(i);
                        ContentValues values = ParseCursorHelper.parseValuesMember
                                (cgroupMember);
                        db.insertWithOnConflict("tb_group_members", null,
                                values, SQLiteDatabase.CONFLICT_REPLACE);
                        ContentValues relationValues = ParseCursorHelper
                                .parseValuesGroupMemberRelation(groupUid, Md5Utils.getMd5
                                                (cgroupMember.getEmail()),
                                        cgroupMember.isAdmin() ? 1 : 0, cgroupMember.isInvite());

                        db.insertWithOnConflict("tb_member_group_relation",
                                null, relationValues, SQLiteDatabase.CONFLICT_REPLACE);

                    }
                    return null;
                }
            });
        }

    }

    /**
     * With isGetWithDelete false, only groups whose f_group_state is 0 are returned; true returns
     * every group. There is no ORDER BY, and the list is the reverse of the order SQLite produced.
     */
    public List<Group> listLocalGroupList(final boolean isGetWithDelete) throws LormeRelException {
        final List<Group> localGroupList = new LinkedList<Group>();
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ").append
                            ("tb_group");
                    if (!isGetWithDelete) {
                        sqlBuffer.append(" WHERE ");
                        sqlBuffer.append("f_group_state = 0");
                    }

                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    while (cursor.moveToNext()) {
                        Group groupBean = ParseCursorHelper.parseCursorGroup(cursor);
                        localGroupList.add(groupBean);

                    }
                    Collections.reverse(localGroupList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });
        return localGroupList;
    }

    /**
     * Writes the whole group through insertOrReplace. A failure is printed and not passed on to
     * the caller.
     */
    public void saveOrUpdateGroup(final Group group) {
        try {
            ContentValues values = ParseCursorHelper.parseValuesGroup(group);
            insertOrReplace("tb_group", values);
        } catch (LormeRelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the group's membership links first, through deleteGroupMemberRelationByGroupId's own
     * execute call made from inside this callback, and then the group row. Member rows in
     * tb_group_members stay.
     */
    public void deleteGroupById(final String groupUid) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                deleteGroupMemberRelationByGroupId(groupUid);
                ContentValues values = new ContentValues();
                String whereClause = "f_group_uid=?";
                String[] whereArgs = {groupUid};
                db.delete("tb_group", whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * Deletes every link between the group and its members. The member rows themselves stay in
     * tb_group_members.
     */
    public void deleteGroupMemberRelationByGroupId(final String groupUid) throws LormeRelException {
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                String whereClause = "f_group_uid=?";
                String[] whereArgs = {groupUid};
                db.delete("tb_member_group_relation", whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * Single-member form of saveOrUpdateGroupMembers. It writes the same two rows with REPLACE
     * under the same monitor.
     */
    public void saveOrUpdateGroupMember(final String groupUid, final GroupMember cgroupMember)
            throws LormeRelException {
        synchronized (this) {
            database.execute(true, new DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                    ContentValues values = ParseCursorHelper.parseValuesMember
                            (cgroupMember);
                    db.insertWithOnConflict("tb_group_members", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    ContentValues relationValues = ParseCursorHelper.parseValuesGroupMemberRelation
                            (groupUid, Md5Utils.getMd5(cgroupMember.getEmail()),
                                    cgroupMember.isAdmin() ? 1 : 0, cgroupMember.isInvite());
                    db.insertWithOnConflict("tb_member_group_relation", null,
                            relationValues, SQLiteDatabase.CONFLICT_REPLACE);
                    return null;
                }
            });
        }
    }

    public void saveGroupMemberRelation(final String groupUid, final String memberUid, final
    boolean
            isAdmin, final boolean isInvite) {
        // Builds one membership link, with the admin flag stored as 1 or 0, and writes it with
        // REPLACE semantics through insertOrReplace.
        ContentValues values = ParseCursorHelper.parseValuesGroupMemberRelation(groupUid,
                memberUid, isAdmin ? 1 : 0, isInvite);
        try {
            insertOrReplace("tb_member_group_relation", values);
        } catch (Exception e) {
            new UnavailableStorageException(
                    getClass().getName() + "saveCGroupCmember " + e.toString(), e);

        }
    }

    public Group getChatGroupByGroupUid(final String groupUid) throws LormeRelException {
        // Returns the group row for this uid, or null. A null uid returns before any query, and
        // any exception is printed and also gives null.
        return database.execute(true, new DbCallback<Group>() {
            @Override
            public Group doDbWork(final SQLiteDatabase db) throws WrappedException {
                if (groupUid == null) {
                    return null;
                }
                Cursor cursor = null;
                Group group = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_group")
                        .append(" WHERE ")
                        .append("f_group_uid")
                        .append("  = ?");

                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUid});
                    if (cursor.moveToFirst()) {
                        group = ParseCursorHelper.parseCursorGroup(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return group;
            }
        });

    }

    /**
     * 更新群组创建者
     *
     * @param group
     */
    public void updateGroupCreator(final Group group) throws LormeRelException {
        // Changes only f_create on the group row matched by getGid().
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_create", group.getCreator());
                db.update("tb_group", contentValues,
                        "f_group_uid= ?",
                        new String[]{group.getGid()});
                return null;
            }
        });
    }

    public void updateGroupName(final Group group) throws LormeRelException {
        // Updates f_name and f_rename together from the group; other group columns are untouched.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_name", group.getName());
                contentValues.put("f_rename", group.getRename());
                db.update("tb_group", contentValues,
                        "f_group_uid= ?",
                        new String[]{group.getGid()});
                return null;
            }
        });
    }

    public void updateGroupNotice(final Group group) throws LormeRelException {
        // Writes the notice text, sender email and time together, so a null text field stores NULL
        // in its column.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_group_notice_content",
                        group.getNoticeContent());
                contentValues.put("f_group_notice_sender_email",
                        group.getNoticeEmail());
                contentValues.put("f_group_notice_create_time",
                        group.getNoticeTime());
                db.update("tb_group", contentValues,
                        "f_group_uid= ?",
                        new String[]{group.getGid()});
                return null;
            }
        });

    }

    public void updateGroupByGid(final Group group) throws LormeRelException {
        // Updates the existing row with every value ParseCursorHelper builds from the group.
        // Unlike saveOrUpdateGroup, a group not yet stored is not inserted.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = ParseCursorHelper.parseValuesGroup(group);
                db.update("tb_group", values,
                        "f_group_uid= ?",
                        new String[]{group.getGid()});
                return null;
            }
        });
    }

    public void deleteGroupMemberByGroupId(final String groupUid, final String[] memberUids)
            throws LormeRelException {
        // Deletes one membership link per uid in memberUids, all within one execute call. Uids not
        // in the group match nothing, and member rows in tb_group_members stay.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                String whereClause = "f_group_uid=? and f_member_uid=?";
                for (String uid : memberUids) {
                    String[] whereArgs = {groupUid, uid};
                    db.delete("tb_member_group_relation", whereClause,
                            whereArgs);
                }
                return null;
            }
        });
    }

    public List<GroupMember> listGroupMembers(final String groupUuid) throws LormeRelException {
        // Joins each membership link of the group with its member row. The LEFT JOIN keeps links
        // whose member row is missing, with the member columns NULL. Admins come first through
        // ORDER BY f_is_admin DESC; the order among rows with equal flags is whatever SQLite
        // returns.
        return (List<GroupMember>) database.execute(true, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT * FROM ")
                    .append("tb_member_group_relation AS A ")
                    .append("LEFT JOIN ")
                    .append("tb_group_members AS B")
                    .append(" ON A.f_member_uid = B.f_member_uid")
                    .append(" WHERE ")
                    .append("f_group_uid = ?")
                    .append(" ORDER BY f_is_admin DESC");

                List<GroupMember> groupMembers = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUuid});
                    while (cursor.moveToNext()) {
                        GroupMember groupMember = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(groupMember);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    public List<GroupMember> listGroupMembersNotInvite(final String groupUuid) throws
            LormeRelException {
        // Same join and ordering as listGroupMembers, but only links whose f_is_invite_member is 0
        // are kept.
        return (List<GroupMember>) database.execute(true, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT * FROM ")
                    .append("tb_member_group_relation AS A ")
                    .append("LEFT JOIN ")
                    .append("tb_group_members AS B")
                    .append(" ON A.f_member_uid = B.f_member_uid")
                    .append(" WHERE ")
                    .append("f_group_uid = ?")
                    .append(" AND ")
                    .append("f_is_invite_member = 0")
                    .append(" ORDER BY f_is_admin DESC");

                List<GroupMember> groupMembers = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUuid});
                    while (cursor.moveToNext()) {
                        GroupMember groupMember = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(groupMember);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    /**
     * 管理员集合
     */
    public List<GroupMember> listGroupAdmin(final String groupUuid) throws LormeRelException {
        // Returns only links with f_is_admin = 1. Every row shares that value, so the ORDER BY
        // leaves the rows in SQLite's own order.
        return (List<GroupMember>) database.execute(true, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT * FROM ")
                    .append("tb_member_group_relation AS A ")
                    .append("LEFT JOIN ")
                    .append("tb_group_members AS B")
                    .append(" ON A.f_member_uid = B.f_member_uid")
                    .append(" WHERE ")
                    .append("f_group_uid = ?")
                    .append(" AND ")
                    .append("f_is_admin = 1")
                    .append(" ORDER BY f_is_admin DESC");

                List<GroupMember> groupMembers = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUuid});
                    while (cursor.moveToNext()) {
                        GroupMember groupMember = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(groupMember);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    /**
     * 管理员邮箱集合
     */
    public List<String> listGroupAdminEmail(final String groupUuid) throws LormeRelException {
        // Reads only f_email for each admin link. Through the LEFT JOIN, a link without a member
        // row has no stored email to read.
        return (List<String>) database.execute(true, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT f_email FROM ")
                    .append("tb_member_group_relation AS A ")
                    .append("LEFT JOIN ")
                    .append("tb_group_members AS B")
                    .append(" ON A.f_member_uid = B.f_member_uid")
                    .append(" WHERE ")
                    .append("f_group_uid = ?")
                    .append(" AND ")
                    .append("f_is_admin = 1")
                    .append(" ORDER BY f_is_admin DESC");

                List<String> adminEmails = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUuid});
                    while (cursor.moveToNext()) {
                        String adminEmail = cursor.getString(cursor.getColumnIndex
                                ("f_email"));
                        adminEmails.add(adminEmail);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return adminEmails;
            }
        });
    }

    /**
     * 根据群主和管理员分组
     */
    public List<GroupMember> listGroupMembers(final String groupUuid, final int limit)
            throws
            LormeRelException {
        // Same as the one-argument form but capped at limit rows, which is concatenated into the
        // SQL. With limit 5 and three admins, the result is the three admins followed by the first
        // two other members SQLite returns.
        return (List<GroupMember>) database.execute(true, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT * FROM ")
                    .append("tb_member_group_relation AS A ")
                    .append("LEFT JOIN ")
                    .append("tb_group_members AS B")
                    .append(" ON A.f_member_uid = B.f_member_uid")
                    .append(" WHERE ")
                    .append("f_group_uid = ?")
                    .append(" ORDER BY f_is_admin DESC")
                    .append(" LIMIT " + limit);

                List<GroupMember> groupMembers = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{groupUuid});
                    while (cursor.moveToNext()) {
                        GroupMember groupMember = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(groupMember);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    public void updateGroupDeleteStateById(final String groupId, final int deleteState) throws
            LormeRelException {
        // Writes f_group_state, the column that listLocalGroupList requires to be 0 when it
        // excludes deleted groups.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_group_state", deleteState);
                String whereClause = "f_group_uid=?";
                String[] whereArgs = {groupId};
                db.update("tb_group", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    public void updateConversationGroupUnreadNotifyState(final String peerId, final int
            notifyCount) throws LormeRelException {
        // Sets f_unread_notice_count to an absolute count; markConversationGroupNoticeAsRead
        // resets it to 0.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_unread_notice_count", notifyCount);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    public void updateConversationNotifyState(final String peerId, final int notifyState) throws
            LormeRelException {
        // f_is_notification_bar_alert decides whether getConversationTotalUnreadCount includes
        // this conversation, because it sums only rows where the value is 1.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_notification_bar_alert", notifyState);
                String whereClause = "f_peer_id=?";
                String[] whereArgs = {peerId};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    public boolean cleanChatMessageByPeerId(final String peerId) throws LormeRelException {
        // Soft-deletes every message of the conversation. Returns true when at least one row was
        // updated, so messages that were already flagged still count.
        return (Boolean) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_delete", 1);
                String whereClause = "f_conversation_id=?";
                String[] whereArgs = {peerId};
                int result = db.update("tb_chat_message", values,
                        whereClause,
                        whereArgs);
                return (result > 0);
            }
        });
    }

    public int getConversationTotalUnreadCount() throws LormeRelException {
        // Sums f_untreated_count over conversations that are not in delete state 1, have
        // notification alert 1, and are not invite, flyby or advertise types, compared by ordinal.
        // In SQL, SUM over no matching rows yields NULL rather than 0.
        return (Integer) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT SUM( ")
                        .append("f_untreated_count")
                        .append(" )")
                        .append(" FROM ")
                        .append("tb_conversation_list ")
                        .append(" WHERE ")
                        .append("f_delete_state")
                        .append(" != ")
                        .append("1")
                        .append("  AND ")
                        .append("f_is_notification_bar_alert =1")
                        .append("  AND ")
                        .append("f_chat_type!= " + ChatTypeEnum
                                .CHAT_INVITE
                                .ordinal())
                        .append("  AND ")
                        .append("f_chat_type!= " + ChatTypeEnum
                                .CHAT_FLYBY
                                .ordinal())
                        .append("  AND ")
                        .append("f_chat_type!= " + ChatTypeEnum
                                .ADVERTISE
                                .ordinal());
                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    cursor.moveToFirst();

                    final int dCount = cursor.getInt(0);

                    return dCount;
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    /**
     * 获取可用于离线转发的本人会话列表，允许发送的会话类型有单聊（0）和群聊（1）,在视图上,转发消息的会话列表 按置顶状态 、置顶时间 、活跃时间（会话最后一条消息的时间）正序排列
     */
    public List<Conversation> listForwardConversation() throws LormeRelException {
        // Keeps conversations whose f_chat_type is 0 or 1 and whose delete state is not 1. A
        // column without DESC defaults to ascending, so all three sort keys are ascending, and the
        // list is then reversed. Callers get pinned conversations first, most recently pinned
        // first, then by latest activity. Example: (pinned, 900), (pinned, 500) and one unpinned
        // row arrive in that order.
        return database.execute(false, new DbCallback<List<Conversation>>() {
            @Override
            public List<Conversation> doDbWork(final SQLiteDatabase db) throws WrappedException {
                final List<Conversation> localConversationList = new LinkedList<Conversation>();
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();

                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_conversation_list")
                        .append(" WHERE ")
                        .append("f_chat_type")
                        .append(" IN (0,1)")
                        .append(" AND f_delete_state != 1")
                        .append(" ORDER BY ")
                        .append("f_is_sticked")
                        .append(" ,")
                        .append("f_sticked_time")
                        .append(" , ")
                        .append("f_last_msg_send_time")
                        .append(" ASC");

                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    while (cursor.moveToNext()) {
                        Conversation conversationBean = ParseCursorHelper
                                .parseCursorChatConversation(cursor);
                        localConversationList.add(conversationBean);
                    }
                    Collections.reverse(localConversationList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localConversationList;
            }
        });
    }

    /**
     * 会话内搜索聊天记录
     *
     * @param conversationUid 会话ID
     * @param keyword         搜索关键字
     * @return
     * @throws LormeRelException
     */
    public List<ChatMessage> searchLocalChatMessage(final String conversationUid, final String
            keyword) throws LormeRelException {
        // Finds non-deleted messages of one conversation whose f_messagetype is 1 and whose
        // content contains the keyword. The keyword goes through escapeLikePattern and is wrapped
        // in %, so with ESCAPE '/' a search for 50% matches the literal text "50%" instead of
        // treating % as a wildcard. Rows come newest first and are reversed to oldest first.
        return (List<ChatMessage>) database.execute(false, new DbCallback<Object>() {
            @Override
            public Object doDbWork(final SQLiteDatabase db) throws WrappedException, LormeRelException {
                String key = escapeLikePattern(keyword);
                List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_chat_message")
                        .append(" WHERE ")
                        .append("f_conversation_id")
                        .append("=? and ")
                        .append("f_is_delete")
                        .append("=0 and ")
                        .append("f_messagetype")
                        .append("=1 and ")
                        .append("f_message_content")
                        .append(" LIKE ? ESCAPE '/' ")
                        .append(" ORDER BY ")
                        .append("f_time")
                        .append("  desc");
                    cursor = db.rawQuery(sqlBuffer.toString(),
                            new String[]{conversationUid, "%" + key + "%"});

                    while (cursor.moveToNext()) {
                        ChatMessage chatMessageBean = ParseCursorHelper.parseCursorChatMessage
                                (cursor);
                        switch (chatMessageBean.getMessageType()) {
                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessageBean.getAttachmentId() == null) {
                                    return null;
                                }
                                chatMessageBean.setAttachment(getChatAttachmentById
                                        (chatMessageBean.getAttachmentId()));
                                break;
                        }
                        localChatMessageList.add(chatMessageBean);

                    }
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localChatMessageList;
            }
        });

    }

    /**
     * Puts the escape character / before each /, % and _, so LIKE ... ESCAPE '/' matches them
     * literally. null becomes "", which once wrapped in % matches any content. The slash must be
     * doubled first: "a%/" becomes "a%//" and then "a/%//". Escaping % first would give "a/%/",
     * and doubling slashes afterwards would wrongly turn it into "a//%//".
     */
    private static String escapeLikePattern(String keyword) {
        if (keyword == null) {
            return "";
        }
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * Matches the keyword against peer id, last message content and last sender name of
     * conversations not in delete state 1. The keyword is not passed through escapeLikePattern, so
     * % and _ in it act as wildcards. SQLite returns pinned and newest rows first, and the
     * reversal hands callers the opposite order: unpinned before pinned, oldest activity first.
     */
    public List<Conversation> searchConversation(final String keyword) throws LormeRelException {
        final List<Conversation> localConversationList = new LinkedList<Conversation>();
        database.execute(false, new DbCallback<Void>()  {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();
                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_conversation_list")
                        .append(" WHERE ")
                        .append("f_delete_state")
                        .append(" != ")
                        .append("1")
                        .append(" AND ")
                        .append("(")
                        .append("f_peer_id")
                        .append(" LIKE ? ")
                        .append(" OR ")
                        .append("f_last_msg_send_content")
                        .append(" LIKE ? ")
                        .append(" OR ")
                        .append("f_last_msg_sender_name")
                        .append(" LIKE ? )")
                        .append(" ORDER BY ")
                        .append("f_is_sticked")
                        .append("  DESC ,")
                        .append("f_sticked_time")
                        .append(" DESC , ")
                        .append("f_last_msg_send_time")
                        .append(" DESC");
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{"%" + keyword + "%",
                            "%" + keyword + "%", "%" + keyword + "%"});
                    while (cursor.moveToNext()) {
                        Conversation conversationBean = ParseCursorHelper
                                .parseCursorChatConversation(cursor);
                        localConversationList.add(conversationBean);

                    }
                    Collections.reverse(localConversationList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return null;
            }
        });
        return localConversationList;
    }

    /**
     * 更新所有消息的发送状态
     *
     * @throws LormeRelException
     */
    public void updateAllChatMessageSendState(final ChatSendStatusEnum whereSendState,
            final ChatSendStatusEnum updateSendState) throws LormeRelException {
        // Moves every message whose f_message_state equals whereSendState's ordinal to
        // updateSendState, across all conversations. Example: with ordinals 1 and 2, every row
        // holding 1 becomes 2 and rows holding other values are untouched. The ordinal is bound as
        // a string.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_message_state", updateSendState.ordinal());
                String whereClause = "f_message_state=?";
                String[] whereArgs = {"" + whereSendState.ordinal()};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新conversation 的最后发送状态
     *
     * @throws LormeRelException
     */
    public void updateAllChatConversationLastSendState(final ChatSendStatusEnum
            whereSendState, final ChatSendStatusEnum updateSendState) throws LormeRelException {
        // Same bulk transition applied to f_send_state in tb_conversation_list. It runs separately
        // from the message table and does not touch it.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_send_state", updateSendState.ordinal());
                String whereClause = "f_send_state=?";
                String[] whereArgs = {"" + whereSendState.ordinal()};
                db.update("tb_conversation_list", values, whereClause,
                        whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新conversation 的未读消息数
     *
     * @throws LormeRelException
     */
    public void updateAllConversationUnreadMsgCount(final int count) throws LormeRelException {
        // Sets the unread counter of every conversation to count, except invite, flyby and
        // advertise types, deleted conversations included. The where clause inlines the ordinals,
        // so no arguments are bound.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_untreated_count", count);
                String whereClause = "f_chat_type!=" + ChatTypeEnum
                        .CHAT_INVITE.ordinal() +
                        " AND f_chat_type!=" + ChatTypeEnum
                        .CHAT_FLYBY.ordinal() +
                        " AND f_chat_type!=" + ChatTypeEnum
                        .ADVERTISE.ordinal();
                db.update("tb_conversation_list", values, whereClause, null);
                return null;
            }
        });
    }

    /**
     * Copies the list into an array and delegates; the list itself must be non-null.
     */
    public List<Group> getGroupsByIds(List<String> tempGroupList) {
        return getGroupsByIds(tempGroupList.toArray(new String[tempGroupList.size()]));
    }

    /**
     * Splits the ids into argument groups with DbUtil.devidedGroups and queries each group through
     * queryGroupsByIds, appending results in that order. Any exception is printed and the groups
     * gathered so far are returned, so a failure yields a partial or empty list rather than an
     * error.
     */
    public List<Group> getGroupsByIds(String[] groups) {
        final List<Group> groupList = new ArrayList<Group>();
        try {
            List<String[]> argGroups = DbUtil.devidedGroups(groups);
            for (String[] group : argGroups) {
                List<Group> oneGroupMap = queryGroupsByIds(group);
                if (oneGroupMap != null) {
                    groupList.addAll(oneGroupMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupList;
    }

    /**
     * Builds an IN clause with one placeholder per id from DbUtil.makePlaceholders and returns
     * matching groups in SQLite's order. Ids with no row are simply absent, and a duplicate id
     * does not duplicate a row. A LormeRelException is printed and the list is returned as filled
     * so far.
     */
    public List<Group> queryGroupsByIds(final String[] tempGroupArray) {
        final List<Group> newGroupList = new LinkedList<Group>();
        try {
            database.execute(false, new DbCallback<List<Group>>() {
                @Override
                public List<Group> doDbWork(final SQLiteDatabase db) throws WrappedException {

                    Cursor cursor = null;
                    try {

                        StringBuffer sqlBuffer = new StringBuffer();
                        sqlBuffer.append("SELECT * FROM ")
                            .append("tb_group")
                            .append(" WHERE ")
                            .append("f_group_uid")
                            .append("  IN ( " + DbUtil.makePlaceholders
                                    (tempGroupArray.length) + ")");
                        cursor = db.rawQuery(sqlBuffer.toString(), tempGroupArray);

                        while (cursor.moveToNext()) {
                            Group group = ParseCursorHelper.parseCursorGroup(cursor);
                            newGroupList.add(group);

                        }
                    } finally {
                        Utility.closeQuietly(cursor);
                    }
                    return newGroupList;
                }
            });
        } catch (LormeRelException e) {
            e.printStackTrace();
        }
        return newGroupList;

    }

    /**
     * 根据消息ID更新消息的发送时间
     *
     * @param msgId 消息ID
     * @param time  要更新的时间
     * @throws LormeRelException
     */
    public void updateChatMessageSendTime(final String msgId, final long time)
            throws LormeRelException {
        // Overwrites f_time, which the list queries sort and page on, so the message moves to the
        // matching place in the conversation order.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_time", time);
                String whereClause = "f_message_uid=?";
                String[] whereArgs = {msgId};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;

            }
        });
    }

    public Conversation getConversationLastSentTime() throws LormeRelException {
        // Returns the conversation with the greatest f_last_msg_send_time, deleted ones included.
        // It returns null for an empty table or on any exception. LIMIT 0,1 means offset 0, one
        // row.
        return database.execute(true, new DbCallback<Conversation>()  {
            @Override
            public Conversation doDbWork(final SQLiteDatabase db) throws WrappedException {
                Cursor cursor = null;
                Conversation conversationBean = null;
                try {
                    StringBuffer sqlBuffer = new StringBuffer();

                    sqlBuffer.append("SELECT * FROM ")
                        .append("tb_conversation_list")
                        .append(" ORDER BY ")
                        .append("f_last_msg_send_time")
                        .append(" DESC  LIMIT 0,1");

                    cursor = db.rawQuery(sqlBuffer.toString(), null);
                    if (cursor.moveToFirst()) {
                        conversationBean = ParseCursorHelper
                                .parseCursorChatConversation(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return conversationBean;
            }
        });
    }

    public long getChatMessageMaxSyncIdByPeerId(final String peerId) throws
            LormeRelException {
        // MAX returns one row even for a peer with no messages, so moveToFirst always lands on it.
        // In that case the value is SQL NULL rather than a number.
        return database.execute(true, new DbCallback<Long>() {
            @Override
            public Long doDbWork(final SQLiteDatabase db) throws WrappedException  {
                Cursor cursor = null;

                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append("SELECT MAX( ")
                    .append("f_sync_id")
                    .append(")")
                    .append(" FROM ")
                    .append("tb_chat_message")
                    .append(" WHERE ")
                    .append("f_conversation_id")
                    .append("  = ?");
                try {
                    cursor = db.rawQuery(sqlBuffer.toString(), new String[]{peerId});
                    cursor.moveToFirst();
                    return cursor.getLong(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    public void saveChatMessageList(final HashSet<ChatMessage> chatMessageRemoteList) throws
            LormeRelException {
        // Writes every message with REPLACE inside one execute call, then logs the count and
        // elapsed milliseconds. The set is a HashSet, so insertion order is unspecified. If two
        // entries map to the same stored key, which one remains depends on that order.
        database.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                long startTime = System.currentTimeMillis();
                for (ChatMessage chatMessage : chatMessageRemoteList) {
                    ContentValues contentValues =
                            ParseCursorHelper.parseValuesUpdateChatMessage(chatMessage);
                    db.insertWithOnConflict("tb_chat_message", null,
                            contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                long consumingTime = System.currentTimeMillis() - startTime;
                MLog.d("qxian", ">>>插入" + chatMessageRemoteList.size() + "条消息" + "#" +
                        "共耗时=" + consumingTime + "毫秒");
                return null;
            }
        });
    }

    /**
     * 更新本地消息的同步ID
     */
    public void updataAllChatMessageSyncIdByConversationId(final String conversationId,
           final long syncId,
           final long newSyncId) throws LormeRelException {
        // Renumbers the conversation's messages from syncId to newSyncId. Both ids are bound and
        // stored as strings, and rows with any other sync id are untouched.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_sync_id",String.valueOf(newSyncId));
                String whereClause = "f_conversation_id =? AND f_sync_id=?";
                String[] whereArgs = {conversationId,String.valueOf(syncId)};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    /**
     * 更新本地消息的同步ID
     */
    public void updataAllChatMessageByConversationIdWithDuringTime(final String conversationId, final long
            newSyncId, final long maxTime, final long minTime) throws LormeRelException {
        // Sets newSyncId on the conversation's messages whose f_time lies between minTime and
        // maxTime, both ends inclusive. With minTime 100 and maxTime 200, messages at 100, 150 and
        // 200 change, and one at 201 does not.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_sync_id",String.valueOf(newSyncId));
                String whereClause = "f_conversation_id = ? AND f_time>= ? AND f_time<= ? " ;
                String[] whereArgs = {conversationId,String.valueOf(minTime),String.valueOf
                        (maxTime)};
                db.update("tb_chat_message", values, whereClause, whereArgs);
                return null;
            }
        });
    }

    public void saveGroupList(final List<Group> groupRemoteList) throws
            LormeRelException {
        // Inserts every group with one compiled statement reused across the loop. Each pass binds
        // twelve values in the order of the column list, executes, then clears the bindings for
        // the next group. This is a plain INSERT, not the REPLACE used by saveOrUpdateGroup.
        // bindString does not accept null, so each string getter must return a value.
        database.execute(true, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
                long startTime = System.currentTimeMillis();
                StringBuffer sqlBuffer = new StringBuffer();

                sqlBuffer
                .append("INSERT INTO ")
                .append("tb_group")
                .append(" ( ")
                .append("f_group_uid")
                .append(" , ")
                .append("f_rename")
                .append(" , ")
                .append("f_name")
                .append(" , ")
                .append("f_avatar")
                .append(" , ")
                .append("f_group_state")
                .append(" , ")
                .append("f_create")
                .append(" , ")
                .append("f_create_time")
                .append(" , ")
                .append("f_group_notice_content")
                .append(" , ")
                .append("f_group_notice_sender_email")
                .append(" , ")
                .append("f_group_notice_create_time")
                .append(" , ")
                .append("f_group_ban")
                .append(" , ")
                .append("f_group_local_account_ban")
                .append(" ) ")
                .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? )");

                SQLiteStatement sqliteStatement = db.compileStatement(sqlBuffer.toString());

                for (Group group : groupRemoteList) {
                    sqliteStatement.bindString(1, group.getGid());
                    sqliteStatement.bindLong(2, group.getRename());
                    sqliteStatement.bindString(3, group.getName());
                    sqliteStatement.bindString(4, group.getAvatar());
                    sqliteStatement.bindLong(5, group.getState());
                    sqliteStatement.bindString(6, group.getCreator());
                    sqliteStatement.bindLong(7, group.getCreatetime());
                    sqliteStatement.bindString(8, group.getNoticeContent());
                    sqliteStatement.bindString(9,group.getNoticeEmail()) ;
                    sqliteStatement.bindLong(10, group.getNoticeTime());
                    sqliteStatement.bindLong(11, group.isGroupBaned() ? 1 : 0);
                    sqliteStatement.bindLong(12, group.isLocalAccountBaned() ? 1 : 0);
                    sqliteStatement.execute();
                    sqliteStatement.clearBindings();
                }

                // Elapsed time covers compiling the statement and all inserts, and is logged
                // together with the group count.
                long consumingTime = System.currentTimeMillis() - startTime;
                MLog.d("qxian", ">>>插入" + groupRemoteList.size() + "条群组" + "#"+"共耗时=" +
                        consumingTime + "毫秒");
                return null;
            }
        });
    }

    /**
     * 清空所有数据
     */
    public void cleanAllData() throws LormeRelException {
        // Empties nine tables, including search history and the pending HTTPS and MQTT rows, with
        // one DELETE each inside a single execute call. The tables themselves remain, so the store
        // stays usable afterwards.
        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws WrappedException {

                db.execSQL("DELETE FROM tb_conversation_list");
                db.execSQL("DELETE FROM tb_chat_message");
                db.execSQL("DELETE FROM tb_chat_attachment");
                db.execSQL("DELETE FROM tb_group_members");
                db.execSQL("DELETE FROM tb_member_group_relation");
                db.execSQL("DELETE FROM tb_group");
                db.execSQL("DELETE FROM tb_search_history");
                db.execSQL("DELETE FROM tb_https_pending");
                db.execSQL("DELETE FROM tb_mqtt_pending");

                return null;
            }
        });
    }
}
