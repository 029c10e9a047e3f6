/*
 * Stores one account's contacts in its own SQLite database: the contact table, per-contact remarks
 * in contacts_remark, an enterprise directory split over enterprise_contacts,
 * enterprise_department and the link table enterprise_contacts_department, and groups in
 * group_contacts. getInstance hands out one repository per account uuid. Every public method runs
 * its SQL as a lambda passed to LockableDatabase.execute and casts the returned Object back. Most
 * reads left-join contact to its remark and to the enterprise subquery, then read columns by
 * position using the schema enums' ordinals and lengths. Writes turn model objects into
 * ContentValues, and the enterprise tables are wiped and refilled from a JSON payload.
 */
package cn.lormerel.ares.contact.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.models.GroupInfo;
import cn.lormerel.ares.contact.models.eis.ContactEISInfo;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.utils.PinYinUtils;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 负责和联系人以及联系人备注信息相关的SQL操作
 *
 */
public class ContactRepository {
    /**
     * Appended to the account uuid to name the database file, so each account gets its own file:
     * uuid "u1" opens "u1.contacts".
     */
    private static final String CONTACT_STORE_SUFFIX = ".contacts";
    /**
     * Opened once in the constructor and shared by every method of this instance; all SQL of the
     * class goes through its execute method.
     */
    private LockableDatabase database;
    //负责存储每个账号的对应的数据库锁
    private static ConcurrentMap<String, Object> sAccountLocks = new ConcurrentHashMap<>();
    //负责存储每个账号的对应的repository
    private static ConcurrentMap<String, ContactRepository> sRepositories = new ConcurrentHashMap<>();

    /**
     * Row cap for getFrequentContact, concatenated into its LIMIT clause as the count after offset
     * 0.
     */
    private static int MAX_LOAD_FREQUENT_CONTACT_COUNT = 100;

    /**
     * Private so instances come only from getInstance, which caches them per account. The database
     * is opened right away, so any repository that exists has already opened its database
     * successfully.
     */
    private ContactRepository(Context context, String uuid) throws Exception{
        // The schema definition also receives the uuid; the file name is the uuid plus
        // CONTACT_STORE_SUFFIX.
        database = new LockableDatabase(context, uuid + CONTACT_STORE_SUFFIX, new ContactsSchemaDefinition(uuid));
        database.setStorageProviderId("Internal Storage");
        try {
            database.open();
        } catch (Exception ex) {
            // An open failure is rethrown as a plain Exception that carries only the original's
            // toString text, not the original as its cause; getInstance then stores nothing for
            // that account.
            throw new Exception("" + ex.toString());
        }
    }

    /**
     * Returns the file LockableDatabase reports for its storage; no query is run.
     */
    public File getDatabaseFile() {
        return database.getStorageFile();
    }

    /**
     * 通过cn.lormerel.ares.account实例获取对应的联系人存储实例
     * @param account
     * @param context
     * @return
     */
    public static ContactRepository getInstance(Account account, Context context) throws Exception {
        // The uuid keys both static maps, so two Account objects with the same uuid share one
        // repository and one lock.
        String accountUuid = account.getUuid();
        // putIfAbsent keeps the first lock object, so racing callers all synchronize on the same
        // instance fetched on the next line; lock objects are never removed from the map.
        sAccountLocks.putIfAbsent(accountUuid, new Object());
        synchronized (sAccountLocks.get(accountUuid)) {
            ContactRepository contactRepository = sRepositories.get(accountUuid);
            // Checked and created under the account's lock, so two threads asking for the same
            // account cannot both build a repository, while different accounts do not block each
            // other. If the constructor throws, nothing is stored and the next call tries again.
            if (contactRepository == null) {
                contactRepository = new ContactRepository(context, accountUuid);
                sRepositories.put(accountUuid, contactRepository);
            }
            return contactRepository;
        }
    }

    /**
     * Builds a flat list of tree nodes for the enterprise directory: first one node per
     * contact-department pair, then one parent node per department.
     */
    public List<EISNode> getEISNodes() throws Exception {
        StringBuilder SQLString = new StringBuilder();
        // The inner select joins the three enterprise tables, so eis_contact's columns come in the
        // order enterprise_contacts, enterprise_department, enterprise_contacts_department;
        // cursorToEISNode depends on that order and on the two left joins added after it.
        SQLString.append("SELECT * FROM (");
        SQLString.append("SELECT * FROM ")
                 .append("enterprise_contacts")
                 .append(", ")
                 .append("enterprise_department")
                 .append(", ")
                 .append("enterprise_contacts_department")
                 .append(" WHERE ")
                 .append("enterprise_contacts")
                 .append(".")
                 .append(Schemas.EnterpriseContactsSchemaColumns.EMAIL)
                 .append(" = ")
                 .append("enterprise_contacts_department")
                 .append(".")
                 .append(Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL)
                 .append(" AND ")
                 .append("enterprise_department")
                 .append(".")
                 .append(Schemas.EnterpriseDepartmentSchemaColumns.ID)
                 .append(" = ")
                 .append("enterprise_contacts_department")
                 .append(".")
                 .append(Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID)
                 .append(" ) AS eis_contact ");

        // Left join so enterprise contacts without a remark row still appear, with NULL remark
        // columns; this block follows the eis_contact columns.
        SQLString.append("LEFT JOIN ")
                 .append("contacts_remark")
                 .append(" AS remark ")
                 .append("ON ").append("remark").append(".")
                 .append(Schemas.ContactsRemarkSchemaColumns.EMAIL)
                 .append(" = ")
                 .append("eis_contact").append(".")
                 .append(Schemas.EnterpriseContactsSchemaColumns.EMAIL)
                .append(" ");

        // The personal contact row is joined last so cursorToEISNode can read its avatar hash and
        // group id from the final column block; an email with no contact row gives NULLs there.
        SQLString.append("LEFT JOIN ")
                .append("contact")
                .append(" AS contact ")
                .append("ON ").append("contact").append(".")
                .append(Schemas.ContactsSchemaColumns.EMAIL)
                .append(" = ")
                .append("eis_contact").append(".")
                .append(Schemas.EnterpriseContactsSchemaColumns.EMAIL);

        final String sql = SQLString.toString();

        // Both queries run in one execute callback, so contact nodes and department nodes come
        // from the same database access; each cursor is closed in its own finally block even when
        // mapping throws.
        return (List<EISNode>) database.execute(false, db -> {
                long bTime = System.currentTimeMillis();
                List<EISNode> nodes = new ArrayList<>();
                Cursor eisContactsCursor = null;
                try {
                    eisContactsCursor = db.rawQuery(sql ,null);
                    List<EISNode> contactsNodes = new ArrayList<>();
                    // A contact linked to two departments yields two rows here and therefore two
                    // nodes, one under each department.
                    while (eisContactsCursor.moveToNext()) {
                        EISNode contactNode = cursorToEISNode(eisContactsCursor);
                        contactsNodes.add(contactNode);
                    }

                    nodes.addAll(contactsNodes);
                } finally {
                    if (eisContactsCursor != null) {
                        eisContactsCursor.close();
                    }
                }

                //加载department
                Cursor eisDepartmentCursor = null;
                try {
                    // Department rows come from that table alone, so their column positions start
                    // at zero for cursorToEISNode_Department.
                    eisDepartmentCursor = db.rawQuery("SELECT *" +
                            "FROM " + "enterprise_department", null);
                    List<EISNode> departmentNodes = new ArrayList<>();
                    while (eisDepartmentCursor.moveToNext()) {
                        EISNode depNode = cursorToEISNode_Department(eisDepartmentCursor);
                        // Departments are flagged as parents so consumers can tell them from the
                        // contact leaves added before them.
                        depNode.setIsParent(true);
                        departmentNodes.add(depNode);
                    }
                    nodes.addAll(departmentNodes);

                } finally {
                    if (eisDepartmentCursor != null) {
                        eisDepartmentCursor.close();
                    }
                }

                // Logs the elapsed milliseconds for both queries together.
                Log.d("xxx", "eis db load duration = " + (System.currentTimeMillis() - bTime));
                return nodes;
        });
    }

    /**
     * Builds group tree nodes from personal contacts that carry a group id, followed by one parent
     * node per row of group_contacts.
     */
    public List<EISNode> getGroupContactToEISNodes() throws Exception {
        // The result columns come as contact, contacts_remark, then eis_info, which is the layout
        // cursorGroupToEISNode expects. GROUP BY on the enterprise email collapses the subquery to
        // one row per enterprise contact, so each contact row matches at most one eis_info row and
        // appears once. Soft-deleted rows and rows whose group id is NULL or empty are left out;
        // the rest come sorted by group id.
        final String sql = "SELECT * " +
                "FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " GROUP BY " + "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " )" +
                " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.GROUP_ID + " is not null" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.GROUP_ID + "!= '" + "'" +
                "ORDER BY " + "contact." + Schemas.ContactsSchemaColumns.GROUP_ID + " ASC ";


        return (List<EISNode>) database.execute(false, db -> {
                long bTime = System.currentTimeMillis();
                List<EISNode> nodes = new ArrayList<>();
                Cursor eisContactsCursor = null;
                try {
                    eisContactsCursor = db.rawQuery(sql ,null);
                    List<EISNode> contactsNodes = new ArrayList<>();
                    while (eisContactsCursor.moveToNext()) {
                        EISNode contactNode = cursorGroupToEISNode(eisContactsCursor);
                        // The group id replaces the department id and parent id read from the
                        // cursor, so each contact node hangs under the group node whose department
                        // id is that same group id.
                        contactNode.setDepartmentId(contactNode.getGroupId());
                        contactNode.setParentId(contactNode.getGroupId());
                        contactsNodes.add(contactNode);
                    }

                    nodes.addAll(contactsNodes);
                } finally {
                    if (eisContactsCursor != null) {
                        eisContactsCursor.close();
                    }
                }

                //加载群组
                Cursor eisDepartmentCursor = null;
                try {
                    // Group rows become parent nodes whose department id is the group id, matching
                    // the parent id set on contact nodes above.
                    eisDepartmentCursor = db.rawQuery("SELECT * " +
                            "FROM " + "group_contacts", null);
                    List<EISNode> departmentNodes = new ArrayList<>();
                    while (eisDepartmentCursor.moveToNext()) {
                        EISNode depNode = cursorToEISNode_Group(eisDepartmentCursor);
                        depNode.setIsParent(true);
                        departmentNodes.add(depNode);
                    }
                    nodes.addAll(departmentNodes);

                } finally {
                    if (eisDepartmentCursor != null) {
                        eisDepartmentCursor.close();
                    }
                }

                Log.d("xxx", "eis db load duration = " + (System.currentTimeMillis() - bTime));
                return nodes;
        });
    }

    /**
     * Returns non-deleted contacts whose email ends with selfDomain, sorted by email, each with
     * its remark and enterprise details.
     */
    public List<ContactInfoWrapper> getSameDomainContacts(String selfDomain) throws Exception {
        // Contact columns come first, then contacts_remark, then the three enterprise blocks of
        // eis_info; cursorToContactInfoWrapper_Contact_Remark_Eis reads by position in exactly
        // that order. eis_info has one row per contact-department pair and no GROUP BY here, so a
        // contact in two departments comes back twice.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/' ORDER BY " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC ";

        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql,
                            new String[]{"%" + selfDomain});
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * Returns non-deleted contacts marked important in contacts_remark, sorted by email.
     */
    public List<ContactInfoWrapper> getImportantContact() throws Exception {
        // The condition on contacts_remark's important column filters after the left join, so
        // contacts with no remark row have NULL there and are excluded, just as with an inner
        // join.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " = 1 ORDER BY " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC ";

        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * Returns non-deleted contacts whose enterprise flag is 0, sorted by email.
     */
    public List<ContactInfoWrapper> getPersonalContact() throws Exception {
        // A NULL enterprise flag does not satisfy = 0, so such rows are left out along with the
        // flagged ones.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + " = 0 ORDER BY " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC ";


        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * Complement of getSameDomainContacts: non-deleted contacts whose email does not end with
     * excludeDomain, sorted by email.
     */
    public List<ContactInfoWrapper> getContactsExcludeDomain(String excludeDomain) throws Exception {
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " NOT LIKE ? ESCAPE '/' ORDER BY " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC ";

        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                Cursor cursor = null;
                try {
                    // Same suffix pattern as getSameDomainContacts; a row with a NULL email never
                    // satisfies NOT LIKE and is excluded too.
                    cursor = db.rawQuery(sql, new String[]{"%" + excludeDomain});
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * 删除联系人
     *
     * @param email
     * @return
     * @throws Exception
     */
    public boolean deleteContact(final String email) throws Exception{
        // Soft delete: the deleted flag is set to 1 and the row stays. Listing and search queries
        // filter on deleted = 0, so the contact vanishes there, while getContact with
        // includeDeleted, getContactInfo and contactExists still see it. Returns true when at
        // least one row had this email.
        return (boolean) database.execute(true, db -> {
                ContentValues contentValues = new ContentValues();
                contentValues.put("" + Schemas.ContactsSchemaColumns.DELETED, 1);
                int row_affected = db.update("contact",  //table
                        contentValues, //values
                        " " + Schemas.ContactsSchemaColumns.EMAIL + " = ? ",  //where
                        new String[]{email}); //where args

                return row_affected > 0;
        });
    }

    public void deleteContactReal(final String email) throws Exception {
        // Hard delete of both the contact row and the remark row for the email in one execute
        // callback; nothing reports how many rows were removed.
        database.execute(true, db -> {

                db.delete("contact",  //table
                        " "+ Schemas.ContactsSchemaColumns.EMAIL + " = ? ", //where
                        new String[]{email});  //where args

                db.delete("contacts_remark",
                        Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?",
                        new String[]{email});

                return null;
        });
    }

    /**
     * 更新联系人信息
     *
     * @param contactInfoWrapper
     * @return
     * @throws Exception
     */
    public boolean updateContactAndRemark(final ContactInfoWrapper contactInfoWrapper) throws Exception {
        // Both parts must be present; if either is null nothing is written and false is returned.
        final ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        final ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;
        if (contactInfo != null && remarkInfo != null) {
            return (boolean) database.execute(true, db -> {
                    String email = contactInfo.getEmail();
                    // contactInfoToContentValues covers every contact column, so fields that are
                    // null in the object overwrite the stored values with NULL.
                    ContentValues contactContentValues = contactInfoToContentValues(contactInfo);
                    ContentValues remarkContentValues = remarkToContentValues(remarkInfo);

                    // A plain update: when no contact row has this email nothing is inserted, yet
                    // the method still returns true.
                    db.update("contact",  //table
                            contactContentValues, //values
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? ",  //where
                            new String[]{email}); //where args

                    // replace inserts the remark or swaps out its whole existing row, so the
                    // stored remark ends up exactly as given; the remark's own email, not the
                    // contact's, decides which row is replaced.
                    db.replace("contacts_remark",
                            null,
                            remarkContentValues);
                    return true;
            });
        }
        return false;
    }

    public void updateContactAvatarHash(final String contactEmail, final String avatarHash) throws Exception {
        // Touches only the avatar hash column of the row with this email; an unknown email changes
        // nothing and nothing is returned.
        database.execute(false, db -> {
                ContentValues cv = new ContentValues();
                cv.put("" + Schemas.ContactsSchemaColumns.AVATAR_HASH, avatarHash);

                db.update("contact",  //table
                        cv, //values
                        Schemas.ContactsSchemaColumns.EMAIL + " = ? ",  //where
                        new String[]{contactEmail}); //where args

                return null;
        });
    }

    /**
     * 更新EIS目录的邮箱列表到联系人表
     *      录入进源联系人表这里，只是存储EIS联系人的邮箱，其他信息以后需要，都应该一查EIS表
     * @param enterpriseContacts
     * @throws Exception
     */
    public void batchUpdateContactEIS(final List<ContactInfo> enterpriseContacts) throws Exception {
        // Marks each enterprise email in the contact table. The values carry only the email and
        // the enterprise flag, so a new row gets just those two columns and an existing row keeps
        // all its other columns.
        database.execute(true, db -> {
                for(ContactInfo contactInfo : enterpriseContacts) {
                    // Rewrites the email on the caller's ContactInfo in place before it is used as
                    // the key.
                    filterContactEmail(contactInfo);
                    ContentValues contactContentValues = contactInfoToContentValues_EisInsert(contactInfo);
                    // Insert with conflict mode 4, then an update with the same values and mode;
                    // the pair creates the row when it is missing and then writes the flag onto
                    // the row with that email whether or not it was just created.
                    db.insertWithOnConflict("contact", null, contactContentValues, 4);

                    //只更新EIS联系人标志位
                    db.updateWithOnConflict("contact",
                            contactContentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? "  ,
                            new String[]{contactInfo.getEmail()},
                            4);
                }
                return null;
        });
    }

    /**
     * 将联系人添加进入联系人表
     *  忽略冲突的条目处理
     * @param contacts
     * @throws Exception
     */
    public void batchInsertContactsIgnoreConflict(final List<ContactInfo> contacts) throws Exception {

        // Adds mail-derived contacts, writing only the email, the mail name and the pinyin forms
        // of the mail name.
        database.execute(true, db -> {
                for(ContactInfo contactInfo : contacts) {
                    filterContactEmail(contactInfo);
                    ContentValues contactContentValues = contactInfoToContentValues_MailNewContactInsert(contactInfo);
                    // Same insert-then-update pair as batchUpdateContactEIS. For an existing
                    // contact the update replaces its mail name and both pinyin columns, so those
                    // pinyin columns then reflect only the mail name rather than the name, mail
                    // name and real name that contactInfoToContentValues combines.
                    db.insertWithOnConflict("contact", null, contactContentValues, 4);

                    //更新邮件昵称及其拼音
                    db.updateWithOnConflict("contact",
                            contactContentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? "  ,
                            new String[]{contactInfo.getEmail()},
                            4);
                }
                return null;
        });
    }

    /**
     * 将群组成员联系人添加进入联系人表
     *  忽略冲突的条目处理
     * @param contacts
     * @throws Exception
     */
    public void batchInsertGroupContactsIgnoreConflict(final List<ContactInfo> contacts) throws Exception {

        // Writes group member contacts with name, company, department, email, phone and group id;
        // other columns of an existing row keep their values.
        database.execute(true, db -> {
                for(ContactInfo contactInfo : contacts) {
                    filterContactEmail(contactInfo);
                    ContentValues contactContentValues = contactInfoToContentValues_GroupContactInsert(contactInfo);
                    // Same insert-then-update pair keyed by email, so a member already stored gets
                    // its group id and the listed fields refreshed.
                    db.insertWithOnConflict("contact", null, contactContentValues, 4);

                    db.updateWithOnConflict("contact",
                            contactContentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ? "  ,
                            new String[]{contactInfo.getEmail()},
                            4);
                }
                return null;
        });
    }


    public void updateGroupInfoOfContact(final List<GroupInfo> groupInfoList) throws Exception {
        // Upserts each group into group_contacts keyed by its id, with count and name, using the
        // same insert-then-update pair as the contact batch methods.
        database.execute(true, db -> {
                for(GroupInfo groupInfo : groupInfoList) {
                    ContentValues contactContentValues = groupInfoToContentValues(groupInfo);
                    db.insertWithOnConflict("group_contacts", null, contactContentValues, 4);

                    db.updateWithOnConflict("group_contacts",
                            contactContentValues,
                            Schemas.GroupContactsSchemaColumns.ID + " = ? "  ,
                            new String[]{groupInfo.id},
                            4);
                }
                return null;
        });

    }

    /**
     * 插入新的联系人和备注信息
     *
     * @param contactInfoWrapper
     * @return
     * @throws Exception
     */
    public boolean insertContactAndRemark(final ContactInfoWrapper contactInfoWrapper) throws Exception {
        // Both parts are required; a null part returns false without touching the database.
        final ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        final ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;
        if(contactInfo != null && remarkInfo != null) {
            // Both emails must pass StringUtil.isValidEmailAddress before anything is written; a
            // failure returns false.
            if (!StringUtil.isValidEmailAddress(contactInfo.getEmail()) || !StringUtil.isValidEmailAddress(remarkInfo.getEmail())) {
                return false;
            }
            // The remark is made to carry the contact's email so both rows share one key, even if
            // the remark held a different valid email.
            remarkInfo.setEmail(contactInfo.getEmail());
            return (boolean) database.execute(true, db -> {
                    // Both emails go through the same filter after that copy, so they stay equal.
                    filterContactEmail(contactInfo);
                    filterContactEmail(remarkInfo);
                    ContentValues contactContentValues = contactInfoToContentValues(contactInfo);
                    ContentValues remarkContentValues = remarkToContentValues(remarkInfo);

                    // insertOrThrow throws on any failure, such as a constraint conflict, instead
                    // of returning -1, so the exception leaves the method rather than producing
                    // false.
                    db.insertOrThrow("contact", null, contactContentValues);
                    db.insertOrThrow("contacts_remark", null, remarkContentValues);
                    return true;
            });
        } else {
            return false;
        }

    }

    /**
     * 更新联系人信息
     *
     * @param contactInfo
     * @throws Exception
     */
    public void updateContactInfo(final ContactInfo contactInfo) throws Exception {
        // Does nothing when the contact is null or its email is blank; otherwise the update
        // matches the email exactly as given.
        if(contactInfo != null && !StringUtils.isBlank(contactInfo.getEmail())) {
            // Built outside the callback; it covers every contact column, so null fields are
            // written as NULL.
            final ContentValues contentValues = contactInfoToContentValues(contactInfo);
            database.execute(true, db -> {
                    db.update("contact", contentValues,
                            Schemas.ContactsSchemaColumns.EMAIL + " = ?", new String[] {contactInfo.getEmail()});

                    return null;
            });
        }
    }

    /**
     * 设置联系人是否为重要联系人
     *
     * @param email
     * @param important
     * @throws Exception
     */
    public void setContactImportant(final String email, final boolean important) throws Exception {

            // Upserts the important flag in contacts_remark. The values hold only email and flag,
            // so a remark created here has no other fields set, while an existing remark keeps its
            // other fields because the update after the insert sets just these two columns.
            database.execute(true, db -> {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.EMAIL, email);
                    contentValues.put("" +Schemas.ContactsRemarkSchemaColumns.IMPORTANT, important ? 1 : 0);

                    db.insertWithOnConflict("contacts_remark", null, contentValues, 4);

                    db.update("contacts_remark",
                            contentValues,
                            Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[] {email});

                    return null;
            });
    }

    /**
     * 批量更新联系人的发信数量
     * 特殊情况：如果数据库中不存在这个联系人的话，这里会先将联系人录入数据表
     * 注意1：所有邮箱和累积计数的元素个数不一致的情况下不会进行任何更新
     * 注意2：目前只支持批量更新发件数量
     * 注意3：已有的联系人不会更新姓名
     *
     * @throws Exception
     */
    public void batchUpgradeSendCount(final List<ContactInfo> emails, final List<Integer> upgradeCount) throws Exception {
         // For each position i, the contact at emails[i] gets upgradeCount[i] added to its send
         // count. When the two lists differ in size the callback does nothing and no error is
         // raised.
         database.execute(true, db -> {
                         if(emails.size() == upgradeCount.size()) {
                             for(int i = 0; i < emails.size(); i++) {
                                 ContactInfo contact = emails.get(i);
                                 filterContactEmail(contact);
                                 int upCount = upgradeCount.get(i);

                                 // Full contact values are inserted with conflict mode 4, so a
                                 // contact not yet stored is created with the object's own send
                                 // count and other fields, and the increment below is added on top
                                 // of that.
                                 ContentValues contactContentValues = contactInfoToContentValues(contact);
                                 db.insertWithOnConflict("contact", null, contactContentValues, 4);

                                 //只累加发件数量，不会更新联系人姓名
                                 db.execSQL("UPDATE " + "contact" + " SET " +
                                         Schemas.ContactsSchemaColumns.SEND_COUNT + " = " +
                                         Schemas.ContactsSchemaColumns.SEND_COUNT + "+" + upCount +
                                         " WHERE " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = ?",
                                         new Object[] {
                                                 "" + contact.getEmail()
                                         });
                             }
                         }
                         return null;
         });
    }


    //根据邮箱获取联系人基本信息
    public ContactInfo getContactInfo(final String email) throws Exception {
        // Joins only eis_info, not contacts_remark, so a row holds the contact columns followed by
        // the three enterprise blocks; cursorToContactInfo reads the enterprise fields by position
        // from that layout. No deleted condition is applied, so soft-deleted contacts are returned
        // too.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info " +
                "ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                 "  WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = ?";

        return (ContactInfo) database.execute(true, db -> {
                Cursor cursor = null;
                ContactInfo contactInfo = null;
                try {
                    cursor = db.rawQuery(sql,
                            new String[] {email});

                    // Only the first row is used, so for a contact in several departments the row
                    // SQLite yields first wins; no row leaves the result null.
                    if (cursor.moveToFirst()) {
                        contactInfo = cursorToContactInfo(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfo;
        });
    }

    /**
     * replace inserts the row or swaps out the whole existing one for the contact's key; the
     * result is false only when SQLite reports -1.
     */
    public boolean insertOrReplaceContact(final ContactInfo contact) throws Exception {
        return (boolean)database.execute(false, db -> {
                filterContactEmail(contact);
                ContentValues contentValues = contactInfoToContentValues(contact);

                long rowId = db.replace("contact", null, contentValues);
                return rowId != -1;
        });
    }


    /**
     * Plain insert: on a conflict or other failure insert returns -1 rather than throwing, which
     * gives false.
     */
    public boolean insertContact(final ContactInfo contact) throws Exception {
        return (boolean)database.execute(false, db -> {
                filterContactEmail(contact);
                ContentValues contentValues = contactInfoToContentValues(contact);

                long rowId = db.insert("contact", null, contentValues);
                return rowId != -1;
        });
    }

    /**
     * Filters the remark's email, then inserts or fully replaces its contacts_remark row; false
     * only on -1.
     */
    public boolean insertOrReplaceRemark(final ContactRemarkInfo contactRemarkInfo) throws Exception {
        return (boolean)database.execute(false, db -> {
                filterContactEmail(contactRemarkInfo);
                ContentValues contentValues = remarkToContentValues(contactRemarkInfo);

                long rowId = db.replace("contacts_remark", null, contentValues);
                return rowId != -1;
        });
    }

    public boolean remarkExists(final String email) throws Exception {
        // COUNT always yields one row, so the result is whether any remark row has exactly this
        // email.
        final String sql = "SELECT COUNT (*) FROM " + "contacts_remark"
                + " WHERE " + Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?";

        return (boolean)database.execute(false, db -> {
                Cursor cursor = null;
                int resultCount = 0;
                try {
                    // String.valueOf turns a null email into the text "null" rather than binding
                    // NULL.
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(email)});
                    if (cursor.moveToFirst()) {
                        resultCount = cursor.getInt(0);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return resultCount > 0;
        });
    }


    /**
     * 联系人是否存在
     * @param email
     * @return
     * @throws Exception
     */
    public boolean contactExists(final String email) throws Exception {
        // Counts contact rows with this email, soft-deleted ones included, since the deleted flag
        // is not checked.
        final String sql = "SELECT COUNT (*) FROM " + "contact"
                + " WHERE " + Schemas.ContactsSchemaColumns.EMAIL + " = ?";

        return (boolean)database.execute(false, db -> {
                Cursor cursor = null;
                int resultCount = 0;
                try {
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(email)});
                    if (cursor.moveToFirst()) {
                        resultCount = cursor.getInt(0);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return resultCount > 0;
        });
    }

    public ContactInfoWrapper getContact(final String email, final boolean includeDeleted)
            throws Exception {
        // Same contact, remark and eis_info layout as the listing queries, narrowed to one email.
        // When includeDeleted is false the deleted = 0 condition is placed before the email match
        // and joined to it by AND; when true only the email match remains.
        final String sql = new StringBuilder()
                .append("SELECT * FROM ")
                .append("contact")
                .append(" LEFT JOIN ")
                .append("contacts_remark")
                .append(" ON (")
                .append("contact").append(".").append(Schemas.ContactsSchemaColumns.EMAIL).append(" = ")
                .append("contacts_remark").append(".").append(Schemas.ContactsRemarkSchemaColumns.EMAIL)
                .append(") LEFT JOIN ( SELECT * FROM ")
                .append("enterprise_contacts").append(", ")
                .append("enterprise_department").append(", ")
                .append("enterprise_contacts_department").append(" WHERE ")
                .append("enterprise_contacts").append(".").append(Schemas.EnterpriseContactsSchemaColumns.EMAIL).append(" = ")
                .append("enterprise_contacts_department").append(".").append(Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL)
                .append(" AND ")
                .append("enterprise_department").append(".").append(Schemas.EnterpriseDepartmentSchemaColumns.ID).append(" = ")
                .append("enterprise_contacts_department").append(".").append(Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID)
                .append(" ) AS eis_info ")
                .append("ON ").append("contact").append(".").append(Schemas.ContactsSchemaColumns.EMAIL).append(" = eis_info.").append(Schemas.EnterpriseContactsSchemaColumns.EMAIL).append(" ")
                .append("WHERE ").append(includeDeleted ? "" : "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND ")
                .append("contact").append(".").append(Schemas.ContactsSchemaColumns.EMAIL).append(" = ?")
                .toString();

        return (ContactInfoWrapper)database.execute(false, db -> {
                Cursor cursor = null;
                ContactInfoWrapper contactInfoWrapper = null;
                try {

                    cursor = db.rawQuery(sql,
                            new String[] {email});

                    // Only the first row is mapped, so a contact in several departments comes back
                    // with the row SQLite yields first; no match returns null.
                    if (cursor.moveToFirst()) {
                        contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrapper;
        });
    }

    /**
     * 查询给定邮箱的联系人
     * @param emails
     * @param isLimit 是否限制只返回一个联系人
     * @return
     * @throws Exception
     */
    public List<ContactInfoWrapper> getContacts(final String[] emails, boolean isLimit) throws Exception {
        // Appended straight after the closing parenthesis of the IN list, giving ")LIMIT 1", which
        // SQLite accepts without a space.
        final String limit = isLimit ? "LIMIT 1" : "";
        // makePlaceholders runs while this string is built, so an empty emails array throws
        // RuntimeException before any query runs. There is no ORDER BY, so rows come in whatever
        // order SQLite produces.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " )" +
                " AS eis_info " +
                "ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " IN (" + makePlaceholders(emails.length) + ")" + limit;

        return (List<ContactInfoWrapper>)database.execute(false, db -> {
                Cursor cursor = null;
                List<ContactInfoWrapper> contacts = new ArrayList<ContactInfoWrapper>();
                try {
                    // The emails array is bound as the IN arguments, one per placeholder, which is
                    // why its length sets the placeholder count.
                    cursor = db.rawQuery(sql, emails);
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contact = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contacts.add(contact);
                    }
                } catch(Exception e) {
                    Log.d("xxx", "" + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contacts;
        });
    }

    /**
     * Builds a comma-separated list of len question marks: len 3 gives "?,?,?". The capacity
     * len*2-1 is exactly that length, 3 marks plus 2 commas making 5.
     */
    public static String makePlaceholders(int len) {
        // Zero or negative lengths are rejected because an empty IN list would make an invalid
        // query.
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public ContactRemarkInfo getContactRemarkInfo(final String email) throws Exception {
        // Reads one remark by email from contacts_remark alone; null when none exists.
        return (ContactRemarkInfo)database.execute(false, db -> {
                final String sql = "SELECT * FROM " + "contacts_remark" + " WHERE " +
                        Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?";
                ContactRemarkInfo remarkInfo = null;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[]{email});
                    if (cursor.moveToFirst()) {
                        // The result has a single table's columns, so cursorToRemark can find them
                        // by name.
                        remarkInfo = cursorToRemark(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return remarkInfo;
        });
    }



    public List<ContactInfoWrapper> searchAllContact(final String keyword) throws Exception {
        // Searches non-deleted contacts by keyword across emails, names and pinyin forms from the
        // contact, remark and enterprise data, ranking important contacts first, then by send
        // count, then by email.
        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                // Ten LIKE conditions, each with '/' as escape character, match the keyword
                // anywhere in the email, contact name, contact pinyin full and simple, remark name
                // and pinyin, and enterprise name and pinyin. GROUP BY on the contact email folds
                // the several rows a contact gets from multiple departments into one.
                final String sql = "SELECT * FROM " + "contact" +
                        " LEFT JOIN " + "contacts_remark" +
                        " ON " + "contact" + "." +
                        Schemas.ContactsSchemaColumns.EMAIL + " = " +
                        "contacts_remark" + "." +
                        Schemas.ContactsRemarkSchemaColumns.EMAIL +
                        " LEFT JOIN ( " +
                        "SELECT * " +
                        "FROM " +
                        "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                        " WHERE " +
                        "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                        "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                        "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                        "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                        " )" +
                        " AS eis_info ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                        " WHERE (" +
                        "    " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " LIKE ? ESCAPE '/' "+
                        " OR " + "contact." + Schemas.ContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/' "+
                        " OR " + "contact." + Schemas.ContactsSchemaColumns.PINYIN_FULL + " LIKE ? ESCAPE '/' "+
                        " OR " + "contact." + Schemas.ContactsSchemaColumns.PINYIN_SIMPLE + " LIKE ? ESCAPE '/' "+
                        " OR " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.NAME + " LIKE ? ESCAPE '/' "+
                        " OR " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.PINYIN_FULL + " LIKE ? ESCAPE '/' "+
                        " OR " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.PINYIN_SIMPLE + " LIKE ? ESCAPE '/' "+
                        " OR " + "eis_info." + Schemas.EnterpriseContactsSchemaColumns.NAME + " LIKE ? ESCAPE '/' "+
                        " OR " + "eis_info." + Schemas.EnterpriseContactsSchemaColumns.PINYIN_FULL + " LIKE ? ESCAPE '/' "+
                        " OR " + "eis_info." + Schemas.EnterpriseContactsSchemaColumns.PINYIN_SIMPLE + " LIKE ? ESCAPE '/' "+
                        " ) " +
                        "AND (" +
                        Schemas.ContactsSchemaColumns.DELETED + " = 0 " +
                        ") " +
                        "GROUP BY " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " " +
                        "ORDER BY " +
                        "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " DESC, " +
                        "contact." + Schemas.ContactsSchemaColumns.SEND_COUNT + " DESC, " +
                        "contact." + Schemas.ContactsSchemaColumns.EMAIL + " ASC ";

                Cursor cursor = null;
                try {
                    // Escaped first so characters such as % and _ in the keyword match themselves;
                    // a null keyword throws NullPointerException inside sqliteEscape.
                    String escapeKeyWord = sqliteEscape(keyword);
                    // The same pattern is bound ten times, once per LIKE placeholder in order: a
                    // keyword of "li" becomes "%li%" for each.
                    cursor = db.rawQuery(sql,
                            new String[]{
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%",
                                    "%"+escapeKeyWord+"%"}
                    );
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * Prepares a keyword for LIKE ... ESCAPE '/' by putting '/' in front of special characters.
     */
    public static String sqliteEscape(String keyWord) {
        // The escape character itself is doubled first; doing it later would also double the
        // slashes added by the steps below. Example: "5%/x" becomes "5%//x", then "5/%//x".
        keyWord = keyWord.replace("/", "//");
        // Single quotes stay as they are: the keyword is passed as a bound argument.
        keyWord = keyWord.replace("[", "/[");
        keyWord = keyWord.replace("]", "/]");
        // % and _ are LIKE's wildcards; once prefixed they match only themselves.
        keyWord = keyWord.replace("%", "/%");
        keyWord = keyWord.replace("&","/&");
        keyWord = keyWord.replace("_", "/_");
        keyWord = keyWord.replace("(", "/(");
        keyWord = keyWord.replace(")", "/)");
        return keyWord;
    }

    //查询EIS联系人表中是否存在数据
    public boolean existsEisData() throws Exception {
        // Reports whether the enterprise contact table holds any row.
        return (boolean)database.execute(false, db -> {
                Cursor cursor = null;
                long dataCount = 0;
                try {
                    cursor = db.rawQuery("SELECT COUNT(*) FROM " + "enterprise_contacts", null);
                    // COUNT(*) always returns exactly one row, so moving to it succeeds and
                    // getLong(0) reads the count.
                    cursor.moveToFirst();

                    dataCount = cursor.getLong(0);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return dataCount > 0;
        });

    }

    /**
     * Returns one ContactInfo per contact-department pair from an inner join; enterprise contacts
     * with no department link, or linked to a missing department, are not returned.
     */
    public List<ContactInfo> getAllEnterpriseContact() throws Exception {
        final String sql = "SELECT * FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID;

        return (List<ContactInfo>)database.execute(false, db -> {
                List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        // The result begins with the enterprise_contacts columns, so
                        // cursorToContactInfo_EnterpriseContact reads them from index zero.
                        ContactInfo contactInfo = cursorToContactInfo_EnterpriseContact(cursor);
                        contactInfos.add(contactInfo);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfos;
        });
    }

    public void cleanAllAndSaveEnterpriseContact(final JSONObject resultJson) throws Exception {
        // Replaces the whole enterprise directory with the content of resultJson inside one
        // execute callback.
        database.execute(true, db -> {
                long bTime = System.currentTimeMillis();
                try {
                    //先删除所有数据库中的EIS表
                    db.execSQL("DELETE FROM " + "enterprise_contacts_department");
                    // All three enterprise tables are emptied before the result flag is checked,
                    // so a payload whose result is not 1 leaves them empty.
                    db.execSQL("DELETE FROM " + "enterprise_contacts");
                    db.execSQL("DELETE FROM " + "enterprise_department");


                    // Data is written only when "result" is present and equals 1. A missing
                    // "deps", "users" or "rels" array makes getJSONArray throw, which the catch
                    // below logs and rethrows.
                    if (!resultJson.isNull("result") && resultJson.optInt("result") == 1) {

                        // optString returns an empty string when "name" is missing; the isBlank
                        // check further down then keeps the company column out of each user row.
                        String company = resultJson.optString("name");

                        //添加Eis 部门
                        JSONArray depsJsonArray = resultJson.getJSONArray("deps");
                        // Each department object maps short keys to columns: i id, n name, p
                        // parent id, s sort id, cnt member count, sub child department count; a
                        // missing or null key stores NULL through optString.
                        for (int i=0; i< depsJsonArray.length(); i++) {
                            JSONObject depJsonObject = depsJsonArray.getJSONObject(i);
                            ContentValues depContentValues = new ContentValues();

                            depContentValues.put(""+ Schemas.EnterpriseDepartmentSchemaColumns.ID,
                                    optString(depJsonObject , "i"));
                            depContentValues.put("" + Schemas.EnterpriseDepartmentSchemaColumns.NAME,
                                    optString(depJsonObject , "n"));
                            depContentValues.put("" + Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID,
                                    optString(depJsonObject , "p"));
                            depContentValues.put("" + Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID,
                                    optString(depJsonObject , "s"));
                            depContentValues.put("" + Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT,
                                    optString(depJsonObject , "cnt"));
                            depContentValues.put("" + Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT,
                                    optString(depJsonObject , "sub"));

                            db.insertWithOnConflict("enterprise_department",
                                    null,
                                    depContentValues,
                                    4);
                        }

                        //添加EIS联系人信息到单独的联系人表中
                        JSONArray contactJsonArray = resultJson.getJSONArray("users");
                        // Each user object maps e to email, n to name, k to nick name, s to the
                        // usage flag, a to avatar hash, and ss and tt to sort and top ids that
                        // default to 1; pinyin of the name is added for search.
                        for (int i=0; i< contactJsonArray.length(); i++) {
                            JSONObject contactJsonObject = contactJsonArray.getJSONObject(i);
                            ContentValues contactContentValues = new ContentValues();

                            //联系人邮箱
                            contactContentValues.put(""+ Schemas.EnterpriseContactsSchemaColumns.EMAIL,
                                    optString(contactJsonObject , "e"));
                            //联系人名字
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.NAME,
                                    optString(contactJsonObject , "n"));
                            //联系人MailChat昵称
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.NICK_NAME,
                                    optString(contactJsonObject , "k"));
                            //联系人是否使用MailChat通讯
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL,
                                    optString(contactJsonObject , "s"));
                            //联系人头像
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH,
                                    optString(contactJsonObject , "a"));

                            //联系人排序
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.SORTID,
                                    contactJsonObject.optInt("ss", 1));

                            //联系人是否TOP
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.TOPID,
                                    contactJsonObject.optInt("tt", 1));

                            //联系人名字的拼音
                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.PINYIN_FULL,
                                    PinYinUtils.getPinYinFull(optString(contactJsonObject, "n")));

                            contactContentValues.put("" + Schemas.EnterpriseContactsSchemaColumns.PINYIN_SIMPLE,
                                    PinYinUtils.getPinYinSimple(optString(contactJsonObject, "n")));

                            //联系人的联系方式
                            String phones = "";

                            // Phone numbers from the mp, wp and hp arrays are appended in that
                            // order, each preceded by a comma; absent arrays are skipped.
                            JSONArray mpJsonArray = contactJsonObject.optJSONArray("mp");
                            if (mpJsonArray != null) {
                                for (int j = 0; j< mpJsonArray.length(); j++) {
                                    phones += "," + mpJsonArray.optString(j);
                                }
                            }

                            JSONArray wpJsonArray = contactJsonObject.optJSONArray("wp");
                            if (wpJsonArray != null) {
                                for (int j=0; j< wpJsonArray.length(); j++) {
                                    phones += "," + wpJsonArray.optString(j);
                                }
                            }

                            JSONArray hpJsonArray = contactJsonObject.optJSONArray("hp");
                            if (hpJsonArray != null) {
                                for (int j=0; j< hpJsonArray.length(); j++) {
                                    phones += "," + hpJsonArray.optString(j);
                                }
                            }

                            // Drops the leading comma: mp ["1","2"], no wp and hp ["3"] build
                            // ",1,2,3", which is stored as "1,2,3". A lone empty entry leaves ",",
                            // which has length 1, is not blank, and is stored as it is.
                            if (phones.length() > 1 && phones.charAt(0) == ',') {
                                phones = phones.substring(1);
                            }

                            // With no phone entries the column is left out of the insert, so it
                            // takes the table's default.
                            if (!StringUtils.isBlank(phones)) {
                                contactContentValues.put(""+ Schemas.EnterpriseContactsSchemaColumns.PHONE, phones);
                            }

                            //联系人的公司信息（域信息）
                            if (!StringUtils.isBlank(company)) {
                                contactContentValues.put(""+ Schemas.EnterpriseContactsSchemaColumns.COMPANY, company);
                            }

                            db.insertWithOnConflict("enterprise_contacts",
                                    null,
                                    contactContentValues,
                                    4);
                        }

                        //添加EIS联系人的部门关系
                        JSONArray relsJsonArray = resultJson.getJSONArray("rels");
                        // Each relation links department id b to contact email u with leader flag
                        // l; the join queries use these rows to attach departments to contacts.
                        for (int i=0; i< relsJsonArray.length(); i++) {
                            JSONObject relJsonObjecy = relsJsonArray.getJSONObject(i);
                            ContentValues relContentValues = new ContentValues();

                            relContentValues.put(""+ Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID,
                                    optString(relJsonObjecy , "b"));
                            relContentValues.put("" + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL,
                                    optString(relJsonObjecy , "u"));
                            relContentValues.put("" + Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER,
                                    optString(relJsonObjecy , "l"));

                            db.insertWithOnConflict("enterprise_contacts_department",
                                    null,
                                    relContentValues,
                                    4);
                        }
                    }
                } catch (Exception e) {
                    // The rethrown RuntimeException carries the original exception as its cause.
                    Log.d("xx", "xx cleanAllAndSaveEnterpriseContact false" + e.toString());
                    throw new RuntimeException(e);
                }

                Log.d("xxx", "EIS 数据库更新完成, duration = " + (System.currentTimeMillis() - bTime));
                return null;
        });
    }


    /**
     * Returns null both when the key is absent and when it holds JSON null, so such fields become
     * NULL columns rather than an empty string or the text "null"; other values come back in their
     * string form, numbers included.
     */
    public static String optString(JSONObject json, String key) {
        if (json.isNull(key))
            return null;
        else
            return json.optString(key, null);
    }

    //查询最常发送的联系人
    public List<ContactInfoWrapper> getFrequentContact() throws Exception {
        // Top contacts by send count: non-deleted, with a positive count, largest first, at most
        // MAX_LOAD_FREQUENT_CONTACT_COUNT rows. GROUP BY inside eis_info keeps one enterprise row
        // per email, so a contact in several departments is not repeated and does not take up
        // several of the limited rows.
        final String sql = "SELECT * FROM " +
                "contact" +
                " LEFT JOIN " +
                "contacts_remark" +
                " ON (" +
                "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = " + "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL +
                ") " +
                "LEFT JOIN ( " +
                "SELECT * " +
                "FROM " +
                "enterprise_contacts, enterprise_department, enterprise_contacts_department" +
                " WHERE " +
                "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                "enterprise_department." + Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                "enterprise_contacts_department." + Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                " GROUP BY " + "enterprise_contacts." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " )" +
                " AS eis_info " +
                "ON " + "contact." + Schemas.ContactsSchemaColumns.EMAIL + " = eis_info." + Schemas.EnterpriseContactsSchemaColumns.EMAIL +
                " WHERE " +
                "contact." + Schemas.ContactsSchemaColumns.DELETED + " = 0" + " AND " +
                "contact." + Schemas.ContactsSchemaColumns.SEND_COUNT + " > 0 " +
                "ORDER BY " +
                "contact." + Schemas.ContactsSchemaColumns.SEND_COUNT + " DESC " +
                "LIMIT 0," + MAX_LOAD_FREQUENT_CONTACT_COUNT;

        return (List<ContactInfoWrapper>) database.execute(false, db -> {
                List<ContactInfoWrapper> contactInfoWrappers = new LinkedList<>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        ContactInfoWrapper contactInfoWrapper = cursorToContactInfoWrapper_Contact_Remark_Eis(cursor);
                        contactInfoWrappers.add(contactInfoWrapper);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return contactInfoWrappers;
        });
    }

    /**
     * Reads one enterprise contact's details by email from the three-table inner join; null when
     * the email has no department link.
     */
    private ContactEISInfo getContactEISInfo(final String email) throws Exception {
        final String sql =
                "SELECT * FROM " +
                        "enterprise_contacts" + ", " +
                        "enterprise_department" + ", " +
                        "enterprise_contacts_department" +
                        " WHERE " +
                        "enterprise_contacts" + "." +
                        Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = " +
                        "enterprise_contacts_department" + "." +
                        Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " AND " +
                        "enterprise_department" + "." +
                        Schemas.EnterpriseDepartmentSchemaColumns.ID + " = " +
                        "enterprise_contacts_department" + "." +
                        Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID +
                        " AND " +
                        "enterprise_contacts" + "." +
                        Schemas.EnterpriseContactsSchemaColumns.EMAIL + " = ? ";

       return (ContactEISInfo) database.execute(false, db -> {
                Cursor cursor = null;
                ContactEISInfo contactEISInfo = null;
                try {
                    cursor = db.rawQuery(sql, new String[]{email});
                    if(cursor.moveToFirst()) {
                        contactEISInfo = cursorToContactEISInfo(cursor);
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                return contactEISInfo;
        });
    }

    /**
     * Maps a row laid out as contact columns, then contacts_remark, then enterprise_contacts,
     * enterprise_department and enterprise_contacts_department. Each block's start is the sum of
     * the earlier enums' lengths, so each enum's order and size must match its table's real
     * columns; adding a column to any of them shifts every later read.
     */
    private ContactInfoWrapper cursorToContactInfoWrapper_Contact_Remark_Eis(Cursor cursor) {
        ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();

        //联系人信息解析
        ContactInfo contactInfo = new ContactInfo();
        // Contact columns start at index 0, so each ordinal is the column index directly.
        contactInfo.setEmail(cursor.getString(Schemas.ContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setName(cursor.getString(Schemas.ContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setCompany(cursor.getString(Schemas.ContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setDepartment(cursor.getString(Schemas.ContactsSchemaColumns.DEPARTMENT.ordinal()));
        contactInfo.setPosition(cursor.getString(Schemas.ContactsSchemaColumns.POSITION.ordinal()));
        contactInfo.setSendCount(cursor.getInt(Schemas.ContactsSchemaColumns.SEND_COUNT.ordinal()));
        contactInfo.setReceiveCount(cursor.getInt(Schemas.ContactsSchemaColumns.RECEIVE_COUNT.ordinal()));
        contactInfo.setDeleted(cursor.getInt(Schemas.ContactsSchemaColumns.DELETED.ordinal()) == 1);
        contactInfo.setAvatarHash(cursor.getString(Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEISContact(cursor.getInt(Schemas.ContactsSchemaColumns.IS_EIS_CONTACT.ordinal()) == 1);
        contactInfo.setUsedLormeRel(cursor.getInt(Schemas.ContactsSchemaColumns.USED_LORMEREL.ordinal()) == 1);
        contactInfo.setMailName(cursor.getString(Schemas.ContactsSchemaColumns.MAIL_NAME.ordinal()));
        contactInfo.setPhone(cursor.getString(Schemas.ContactsSchemaColumns.PHONE.ordinal()));
        contactInfo.setAddress(cursor.getString(Schemas.ContactsSchemaColumns.ADDRESS.ordinal()));
        contactInfo.setOthers(cursor.getString(Schemas.ContactsSchemaColumns.OTHERS.ordinal()));

        contactInfo.setRealName(cursor.getString(Schemas.ContactsSchemaColumns.REAL_NAME.ordinal()));
        contactInfo.setComTel(cursor.getString(Schemas.ContactsSchemaColumns.COM_TEL.ordinal()));
        contactInfo.setShare(cursor.getInt(Schemas.ContactsSchemaColumns.IS_SHARE.ordinal()) == 1);


        contactInfoWrapper.contactInfo = contactInfo;


        //联系人备注信息转换
        int offset = Schemas.ContactsSchemaColumns.values().length;
        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offset));
        remarkInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offset));
        remarkInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offset));
        remarkInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offset));
        remarkInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offset));
        remarkInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offset));
        remarkInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offset));
        remarkInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offset));
        remarkInfo.setImportant(cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offset) == 1);
        contactInfoWrapper.remarkInfo = remarkInfo;

         //联系人Eis信息转换(关联企业信息转换)
        offset += Schemas.ContactsRemarkSchemaColumns.values().length;
        // The enterprise contact block begins after the remark columns; for contacts outside the
        // directory these values are NULL.
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal() + offset));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + offset));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + offset));
        contactInfo.setEisUsedLormeRel(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL.ordinal() + offset) == 1);
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal() + offset));
        contactInfo.setEisPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal() + offset));

        // Skips the enterprise contact columns to reach the department name.
        offset += Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setEisDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offset));

        // Skips the department columns to reach the link table's leader flag.
        offset += Schemas.EnterpriseDepartmentSchemaColumns.values().length;
        contactInfo.setLeader(cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + offset) == 1);

        return contactInfoWrapper;
    }

    /**
     * 类型转换
     * @param contact
     * @return
     */
    private ContentValues contactInfoToContentValues(ContactInfo contact) {
        // Writes every contact column, nulls included, so an update or replace with these values
        // overwrites fields left null in the object.
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());
        contentValues.put("" + Schemas.ContactsSchemaColumns.NAME, contact.getName());
        contentValues.put("" + Schemas.ContactsSchemaColumns.COMPANY, contact.getCompany());
        contentValues.put("" + Schemas.ContactsSchemaColumns.DEPARTMENT, contact.getDepartment());
        contentValues.put("" + Schemas.ContactsSchemaColumns.POSITION, contact.getPosition());
        contentValues.put("" + Schemas.ContactsSchemaColumns.SEND_COUNT, contact.getSendCount());
        contentValues.put("" + Schemas.ContactsSchemaColumns.RECEIVE_COUNT, contact.getReceiveCount());
        contentValues.put("" + Schemas.ContactsSchemaColumns.DELETED, contact.isDeleted() ? 1 : 0);
        contentValues.put("" + Schemas.ContactsSchemaColumns.AVATAR_HASH, contact.getAvatarHash());
        contentValues.put("" + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT, contact.isEISContact() ? 1 : 0);
        contentValues.put("" + Schemas.ContactsSchemaColumns.USED_LORMEREL, contact.isUsedLormeRel() ? 1 : 0);
        contentValues.put("" + Schemas.ContactsSchemaColumns.MAIL_NAME, contact.getMailName());
        contentValues.put("" + Schemas.ContactsSchemaColumns.PHONE, contact.getPhone());
        contentValues.put("" + Schemas.ContactsSchemaColumns.ADDRESS, contact.getAddress());
        contentValues.put("" + Schemas.ContactsSchemaColumns.OTHERS, contact.getOthers());

        contentValues.put("" + Schemas.ContactsSchemaColumns.REAL_NAME, contact.getRealName());
        contentValues.put("" + Schemas.ContactsSchemaColumns.COM_TEL, contact.getComTel());
        // Stored as a Boolean, which SQLite binding turns into 1 or 0, matching the == 1 check
        // used when reading.
        contentValues.put("" + Schemas.ContactsSchemaColumns.IS_SHARE, contact.isShare());

        contentValues.put("" + Schemas.ContactsSchemaColumns.GROUP_ID, contact.getGroupId());

        // The pinyin full and simple forms are built from name, mail name and real name together,
        // so a search on any of them can hit the contact's pinyin columns.
        contentValues.put("" + Schemas.ContactsSchemaColumns.PINYIN_FULL,
                PinYinUtils.getPinYinFulls(contact.getName(), contact.getMailName(), contact.getRealName()));
        contentValues.put("" + Schemas.ContactsSchemaColumns.PINYIN_SIMPLE,
                PinYinUtils.getPinYinSimples(contact.getName(), contact.getMailName(), contact.getRealName()));

        return contentValues;
    }

    /**
     * 类型转换
     * @param groupInfo
     * @return
     */
    private ContentValues groupInfoToContentValues(GroupInfo groupInfo) {
        // The group id is the key that updateGroupInfoOfContact matches on.
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.GroupContactsSchemaColumns.ID, groupInfo.id);
        contentValues.put("" + Schemas.GroupContactsSchemaColumns.COUNT, groupInfo.count);
        contentValues.put("" + Schemas.GroupContactsSchemaColumns.NAME, groupInfo.name);

        return contentValues;
    }

    /**
     * 标准EIS联系人的创建
     * @param contact
     * @return
     */
    private ContentValues contactInfoToContentValues_EisInsert(ContactInfo contact) {
        // Only the email and an enterprise flag of 1 are set; every other field of the ContactInfo
        // is ignored, so an existing row keeps its own values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());

        //新的EIS联系人的创建源表数据库将只会保存IS_EIS_CONTACT字段和邮箱
        contentValues.put("" + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT, 1);
        return contentValues;
    }

    /**
     * 标准MailChat 联系人创建
     * @param contact
     * @return
     */
    private ContentValues contactInfoToContentValues_MailNewContactInsert(ContactInfo contact) {
        // Email, mail name and the pinyin forms of the mail name alone.
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());

        contentValues.put("" + Schemas.ContactsSchemaColumns.MAIL_NAME, contact.getMailName());
        contentValues.put("" + Schemas.ContactsSchemaColumns.PINYIN_FULL, PinYinUtils.getPinYinFull(contact.getMailName()));
        contentValues.put("" + Schemas.ContactsSchemaColumns.PINYIN_SIMPLE, PinYinUtils.getPinYinSimple(contact.getMailName()));


        return contentValues;
    }

    /**
     * 群组联系人创建
     * @param contact
     * @return
     */
    private ContentValues contactInfoToContentValues_GroupContactInsert(ContactInfo contact) {
        // No pinyin columns are written here, so a newly inserted group member gets the table
        // defaults for them.
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.ContactsSchemaColumns.NAME, contact.getName());
        contentValues.put("" + Schemas.ContactsSchemaColumns.COMPANY, contact.getCompany());
        contentValues.put("" + Schemas.ContactsSchemaColumns.DEPARTMENT, contact.getDepartment());
        contentValues.put("" + Schemas.ContactsSchemaColumns.EMAIL, contact.getEmail());
        contentValues.put("" + Schemas.ContactsSchemaColumns.PHONE, contact.getPhone());
        contentValues.put("" + Schemas.ContactsSchemaColumns.GROUP_ID, contact.getGroupId());

        return contentValues;
    }

    /**
     * 类型转换
     * @param cursor
     * @return
     */
    private ContactRemarkInfo cursorToRemark(Cursor cursor) {
        // Looks columns up by name, which suits the single-table remark query of
        // getContactRemarkInfo.
        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.EMAIL)));
        remarkInfo.setName(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.NAME)));
        remarkInfo.setCompany(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.COMPANY)));
        remarkInfo.setDepartment(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.DEPARTMENT)));
        remarkInfo.setPosition(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.POSITION)));
        remarkInfo.setPhones(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.PHONES)));
        remarkInfo.setAddress(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.ADDRESS)));
        remarkInfo.setOthers(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.OTHERS)));
        remarkInfo.setImportant(cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsRemarkSchemaColumns.IMPORTANT)) == 1);
        return remarkInfo;
    }

    /**
     * 类型转换
     * @param contactRemarkInfo
     * @return
     */
    private ContentValues remarkToContentValues(ContactRemarkInfo contactRemarkInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.EMAIL, contactRemarkInfo.getEmail());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.NAME, contactRemarkInfo.getName());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.COMPANY, contactRemarkInfo.getCompany());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.DEPARTMENT, contactRemarkInfo.getDepartment());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.POSITION, contactRemarkInfo.getPosition());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.PHONES, contactRemarkInfo.getPhones());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.ADDRESS, contactRemarkInfo.getAddress());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.OTHERS, contactRemarkInfo.getOthers());
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.IMPORTANT, contactRemarkInfo.isImportant() ? 1 : 0);

        // Pinyin is derived from the remark name only.
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.PINYIN_FULL, PinYinUtils.getPinYinFull(contactRemarkInfo.getName()));
        contentValues.put("" + Schemas.ContactsRemarkSchemaColumns.PINYIN_SIMPLE, PinYinUtils.getPinYinSimple(contactRemarkInfo.getName()));

        return contentValues;
    }

    /**
     * 解析联系人信息
     * @param cursor
     * @return
     */
    private ContactInfo cursorToContactInfo(Cursor cursor) {
        // Contact fields are found by column name, while the enterprise fields further down are
        // read by position, relying on getContactInfo's layout: contact columns, then the three
        // enterprise blocks, with no remark block.
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(cursor.getColumnIndex(""+Schemas.ContactsSchemaColumns.EMAIL)));
        contactInfo.setName(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.NAME)));
        contactInfo.setCompany(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.COMPANY)));
        contactInfo.setDepartment(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.DEPARTMENT)));
        contactInfo.setPosition(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.POSITION)));
        contactInfo.setAvatarHash(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.AVATAR_HASH)));
        contactInfo.setSendCount(cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.SEND_COUNT)));
        contactInfo.setReceiveCount(cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.RECEIVE_COUNT)));
        contactInfo.setDeleted(1 == cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.DELETED)));
        contactInfo.setEISContact(1 == cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.IS_EIS_CONTACT)));
        contactInfo.setUsedLormeRel(1 == cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.USED_LORMEREL)));
        contactInfo.setMailName(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.MAIL_NAME)));
        contactInfo.setPhone(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.PHONE)));
        contactInfo.setAddress(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.ADDRESS)));
        contactInfo.setOthers(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.OTHERS)));

        contactInfo.setRealName(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.REAL_NAME)));
        contactInfo.setComTel(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.COM_TEL)));
        contactInfo.setShare(1 == cursor.getInt(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.IS_SHARE)));

        contactInfo.setGroupId(cursor.getString(cursor.getColumnIndex("" + Schemas.ContactsSchemaColumns.GROUP_ID)));

        // The enterprise contact block starts right after the contact columns because
        // getContactInfo does not join contacts_remark.
        int offset = Schemas.ContactsSchemaColumns.values().length;
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal() + offset));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal() + offset));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal() + offset));
        contactInfo.setEisUsedLormeRel(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL.ordinal() + offset) == 1);
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal() + offset));
        contactInfo.setEisPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal() + offset));

        offset += Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setEisDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offset));

        offset += Schemas.EnterpriseDepartmentSchemaColumns.values().length;
        contactInfo.setLeader(cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + offset) == 1);

        return contactInfo;
    }

    /**
     * 类型转换
     * @param cursor
     * @return
     */
    private ContactInfo cursorToContactInfo_EnterpriseContact(Cursor cursor) {
        // Maps the three-table enterprise join of getAllEnterpriseContact, whose first block is
        // enterprise_contacts; the enterprise flag is set to true because every such row comes
        // from the directory.
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactInfo.setEisName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactInfo.setEisNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactInfo.setEisAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactInfo.setEisUsedLormeRel(
                cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL.ordinal()) == 1);
        contactInfo.setEisCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactInfo.setEISContact(true);

        // The department block follows the enterprise contact columns, and the link table follows
        // the department block.
        int dep_offset = Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactInfo.setEisDepartment(
                cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + dep_offset));

        dep_offset += Schemas.EnterpriseDepartmentSchemaColumns.values().length;
        contactInfo.setLeader(
                cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + dep_offset) == 1);

        return contactInfo;
    }

    /**
     * Maps a getEISNodes row: enterprise contact, department, link table, then remark, then the
     * personal contact row.
     */
    private EISNode cursorToEISNode(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        eisNode.setName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        eisNode.setLormeRelName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        eisNode.setAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        eisNode.setUsedLormeRel(
                cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL.ordinal()) == 1);
        eisNode.setSortid(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.SORTID.ordinal()));
        eisNode.setTopid(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.TOPID.ordinal()));

        int offset = Schemas.EnterpriseContactsSchemaColumns.values().length;
        // The node's parent id is its department id, so each contact node sits under the
        // department it was joined to.
        eisNode.setDepartmentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offset));
        eisNode.setDepartmentName(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offset));
        eisNode.setParentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offset));
        eisNode.setTotalMemberCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal() + offset));
        eisNode.setChildDepCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal() + offset));

        offset += Schemas.EnterpriseDepartmentSchemaColumns.values().length;
        eisNode.setLeader(cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + offset) == 1);

        // Skips the link table columns; the remark block follows them.
        offset += Schemas.EnterpriseContactDepartmentSchemaColumns.values().length;

        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offset));
        remarkInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offset));
        remarkInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offset));
        remarkInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offset));
        remarkInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offset));
        remarkInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offset));
        remarkInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offset));
        remarkInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offset));
        remarkInfo.setImportant(cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offset) == 1);

        eisNode.setRemarkInfo(remarkInfo);

        // Steps past the remark columns to the personal contact block at the end, whose avatar
        // hash and group id are NULL when the email has no contact row.
        offset += Schemas.ContactsRemarkSchemaColumns.values().length;
        eisNode.setContactAvatarHash(cursor.getString(Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal() + offset));
        eisNode.setGroupId(cursor.getString(Schemas.ContactsSchemaColumns.GROUP_ID.ordinal() + offset));
        return eisNode;
    }

    /**
     * 过滤联系人邮箱
     * @param contactInfo
     */
    public void filterContactEmail(ContactInfo contactInfo) {
        // Replaces the email on the object itself, so the caller's instance is changed.
        contactInfo.setEmail(filterEmailString(contactInfo.getEmail()));
    }



    /**
     * 过滤联系人及其备注的邮箱
     * @param contactInfoWrapper
     */
    public void filterContactEmail(ContactInfoWrapper contactInfoWrapper) {
        ContactInfo contactInfo = contactInfoWrapper.contactInfo;
        ContactRemarkInfo remarkInfo = contactInfoWrapper.remarkInfo;

        // Either part may be null; only the parts present are filtered.
        if (contactInfo != null) {
            filterContactEmail(contactInfo);
        }

        if (remarkInfo != null) {
            filterContactEmail(remarkInfo);
        }
    }

    /**
     * 过滤备注邮箱
     * @param contactRemarkInfo
     */
    public void filterContactEmail(ContactRemarkInfo contactRemarkInfo) {
        // Same in-place rewrite, applied to a remark's email.
        contactRemarkInfo.setEmail(filterEmailString(contactRemarkInfo.getEmail()));
    }

    public String filterEmailString(String srcEmail) {
        // The batch and insert methods run emails through this before writing, while the lookup,
        // update and delete methods use their email arguments unchanged.
        return cn.lormerel.ares.framework.util.StringUtils.replaceChinaChannelto35cn(srcEmail);
    }

    /**
     * EIS Information intergrate
     * @param contactInfo
     * @param eisInfo
     */
    private void fillEISInfo(ContactInfo contactInfo, ContactEISInfo eisInfo) {
        // Copies enterprise details from a ContactEISInfo onto the contact only when both are
        // non-null; otherwise the contact is left as it was.
        if(contactInfo != null && eisInfo != null) {
            contactInfo.setEisName(eisInfo.getName());
            contactInfo.setEisNickName(eisInfo.getNickName());
            contactInfo.setEisAvatarHash(eisInfo.getAvatarHash());
            contactInfo.setEisCompany(eisInfo.getCompany());
            contactInfo.setEisDepartment(eisInfo.getDepartment());
            contactInfo.setLeader(eisInfo.isLeader());
            contactInfo.setEisUsedLormeRel(eisInfo.isUsedLormeRel());
            contactInfo.setEisPhone(eisInfo.getPhone());
        }
    }

    /**
     * Maps a getGroupContactToEISNodes row: contact, contacts_remark, then the grouped eis_info
     * blocks. The department id and parent id read here are replaced with the group id by the
     * caller.
     */
    private EISNode cursorGroupToEISNode(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setEmail(cursor.getString(Schemas.ContactsSchemaColumns.EMAIL.ordinal()));
        eisNode.setName(cursor.getString(Schemas.ContactsSchemaColumns.NAME.ordinal()));
        eisNode.setAvatarHash(cursor.getString(Schemas.ContactsSchemaColumns.AVATAR_HASH.ordinal()));
        eisNode.setUsedLormeRel(
                cursor.getInt(Schemas.ContactsSchemaColumns.USED_LORMEREL.ordinal()) == 1);
        eisNode.setGroupId(cursor.getString(Schemas.ContactsSchemaColumns.GROUP_ID.ordinal()));

        // The remark block starts right after the contact columns.
        int offset = Schemas.ContactsSchemaColumns.values().length;

        ContactRemarkInfo remarkInfo = new ContactRemarkInfo();
        remarkInfo.setEmail(cursor.getString(Schemas.ContactsRemarkSchemaColumns.EMAIL.ordinal() + offset));
        remarkInfo.setName(cursor.getString(Schemas.ContactsRemarkSchemaColumns.NAME.ordinal() + offset));
        remarkInfo.setCompany(cursor.getString(Schemas.ContactsRemarkSchemaColumns.COMPANY.ordinal() + offset));
        remarkInfo.setDepartment(cursor.getString(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT.ordinal() + offset));
        remarkInfo.setPosition(cursor.getString(Schemas.ContactsRemarkSchemaColumns.POSITION.ordinal() + offset));
        remarkInfo.setPhones(cursor.getString(Schemas.ContactsRemarkSchemaColumns.PHONES.ordinal() + offset));
        remarkInfo.setAddress(cursor.getString(Schemas.ContactsRemarkSchemaColumns.ADDRESS.ordinal() + offset));
        remarkInfo.setOthers(cursor.getString(Schemas.ContactsRemarkSchemaColumns.OTHERS.ordinal() + offset));
        remarkInfo.setImportant(cursor.getInt(Schemas.ContactsRemarkSchemaColumns.IMPORTANT.ordinal() + offset) == 1);

        eisNode.setRemarkInfo(remarkInfo);

        offset += Schemas.ContactsRemarkSchemaColumns.values().length;


        // Skips past the enterprise_contacts columns of eis_info to reach the
        // enterprise_department group.
        offset += Schemas.EnterpriseContactsSchemaColumns.values().length;
        eisNode.setDepartmentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offset));
        eisNode.setDepartmentName(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + offset));
        eisNode.setParentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal() + offset));

        return eisNode;
    }

    /**
     * Maps a department-only row, so ordinals are direct indexes; unlike contact nodes, its parent
     * id is the department's own parent.
     */
    private EISNode cursorToEISNode_Department(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setDepartmentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.ID.ordinal()));
        eisNode.setDepartmentName(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal()));
        eisNode.setParentId(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID.ordinal()));
        eisNode.setSort(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID.ordinal()));
        eisNode.setTotalMemberCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT.ordinal()));
        eisNode.setChildDepCount(cursor.getInt(Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT.ordinal()));
        return eisNode;
    }

    /**
     * Maps a group_contacts row into a node keyed by the group id, with the group name and member
     * count; no parent id is set.
     */
    private EISNode cursorToEISNode_Group(Cursor cursor) {
        EISNode eisNode = new EISNode();
        eisNode.setDepartmentId(cursor.getString(Schemas.GroupContactsSchemaColumns.ID.ordinal()));
        eisNode.setDepartmentName(cursor.getString(Schemas.GroupContactsSchemaColumns.NAME.ordinal()));
        eisNode.setTotalMemberCount(cursor.getInt(Schemas.GroupContactsSchemaColumns.COUNT.ordinal()));
        return eisNode;
    }

    /**
     * Maps the three-table layout of getContactEISInfo: enterprise contact at index 0, then the
     * department block, then the link table.
     */
    private ContactEISInfo cursorToContactEISInfo(Cursor cursor) {
        ContactEISInfo contactEISInfo = new ContactEISInfo();
        contactEISInfo.setEmail(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.EMAIL.ordinal()));
        contactEISInfo.setName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NAME.ordinal()));
        contactEISInfo.setNickName(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.NICK_NAME.ordinal()));
        contactEISInfo.setAvatarHash(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH.ordinal()));
        contactEISInfo.setUsedLormeRel(cursor.getInt(Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL.ordinal()) == 1);
        contactEISInfo.setCompany(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.COMPANY.ordinal()));
        contactEISInfo.setPhone(cursor.getString(Schemas.EnterpriseContactsSchemaColumns.PHONE.ordinal()));

        int dep_offset = Schemas.EnterpriseContactsSchemaColumns.values().length;
        contactEISInfo.setDepartment(cursor.getString(Schemas.EnterpriseDepartmentSchemaColumns.NAME.ordinal() + dep_offset));

        dep_offset += Schemas.EnterpriseDepartmentSchemaColumns.values().length;
        contactEISInfo.setLeader(cursor.getInt(Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER.ordinal() + dep_offset) == 1);
        return contactEISInfo;
    }
}
