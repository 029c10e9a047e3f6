/*
 * Defines and upgrades the per-user contacts SQLite schema: contacts, enterprise contacts and
 * departments, the contact-to-department links, remarks and groups. doDbUpgrade runs
 * upgradeDatabase inside one transaction; a stored version of 3 or lower rebuilds every table, and
 * a higher version runs each later step gated by a version check. A rebuild also copies rows from
 * an older per-user database file, if one exists, and seeds a help account. If an upgrade fails,
 * the version is reset to 0 and the run repeats, which rebuilds the schema.
 */
package cn.lormerel.ares.contact.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 联系人的数据库结构管理
 * 
 */
public class ContactsSchemaDefinition implements LockableDatabase.SchemaDefinition
{

	/**
	 * Seven characters long, which is why the version 6 step compares SUBSTR(hash, 1, 7) against
	 * it.
	 */
	private static final String NEW_AVATAR_HASH_PREFIX = "avatar/";
	public static final String TAG = "Contacts Schema";
	/**
	 * Target schema version. Every step in upgradeDatabase is gated by "version < N", so a new
	 * schema change needs a higher value, a new gated block, and the same column in the matching
	 * CREATE statement, so that fresh and upgraded databases end up alike.
	 */
	private static final int DB_VERSION = 10;

	/**
	 * User id, used only to find the older "<uid>.db" file that oldDataMigration reads.
	 */
	private String mUid;

	public ContactsSchemaDefinition(String uid)
	{
		this.mUid = uid;
	}

	@Override
	public int getVersion()
	{
		return DB_VERSION;
	}

	/**
	 * If the first attempt throws, the version is set to 0, so the second attempt takes the
	 * createDatabaseFromScratch path and drops all tables. Whatever the second attempt throws
	 * reaches the caller.
	 */
	@Override
	public void doDbUpgrade(final SQLiteDatabase db)
	{
		try
		{
			upgradeDatabase(db);
		} catch (Exception e)
		{
			Log.e(TAG, "Exception while upgrading database. Resetting the DB to v0", e);
			db.setVersion(0);
			upgradeDatabase(db);
		}
	}

	private void upgradeDatabase(final SQLiteDatabase db)
	{
		Log.i(TAG, String.format(Locale.US, "Upgrading contacts database from version %d to version %d", db.getVersion(),
				DB_VERSION));

		// Every step and the final setVersion share this transaction, so a failure rolls back both
		// the schema changes and the version number together.
		db.beginTransaction();
		try
		{

			// Version 0 means a new file or a reset after a failed upgrade. Both, and any version
			// up to 3, get a full rebuild instead of incremental steps.
			if (db.getVersion() <= 3)
			{
				createDatabaseFromScratch(db);
			} else
			{
				if (db.getVersion() < 4)
				{
					db.execSQL("ALTER TABLE enterprise_contacts ADD COLUMN "
							+ Schemas.EnterpriseContactsSchemaColumns.SORTID + " INTEGER DEFAULT 1;");
					db.execSQL("ALTER TABLE enterprise_contacts ADD COLUMN "
							+ Schemas.EnterpriseContactsSchemaColumns.TOPID + " INTEGER DEFAULT 1;");
				}

				if (db.getVersion() < 5)
				{
					db.execSQL("ALTER TABLE contact ADD COLUMN " + Schemas.ContactsSchemaColumns.MAIL_NAME + " TEXT;");
				}

				if (db.getVersion() < 6)
				{
					// Adds the prefix to non-empty hashes that lack it. For example, "abc123"
					// becomes "avatar/abc123", while "avatar/abc123" is left as is. A NULL hash
					// makes LENGTH NULL, so the WHEN fails and ELSE keeps NULL. An empty string
					// fails LENGTH > 0 and also stays unchanged.
					db.execSQL("UPDATE contact SET " + Schemas.ContactsSchemaColumns.AVATAR_HASH + " = CASE "
							+ "WHEN ( LENGTH(" + Schemas.ContactsSchemaColumns.AVATAR_HASH + ") > 0 AND " + "SUBSTR("
							+ Schemas.ContactsSchemaColumns.AVATAR_HASH + ", 1, 7) != '" + NEW_AVATAR_HASH_PREFIX + "' ) THEN ( '"
							+ NEW_AVATAR_HASH_PREFIX + "' || " + Schemas.ContactsSchemaColumns.AVATAR_HASH + " ) ELSE "
							+ Schemas.ContactsSchemaColumns.AVATAR_HASH + " END");

					// Runs the same prefix rewrite on the enterprise contacts table.
					db.execSQL("UPDATE enterprise_contacts SET "
							+ Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " = CASE "
							+ "WHEN ( LENGTH(" + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + ") > 0 AND "
							+ "SUBSTR(" + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + ", 1, 7) != '" + NEW_AVATAR_HASH_PREFIX + "' ) THEN ( '"
							+ NEW_AVATAR_HASH_PREFIX + "' || " + Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " ) ELSE "
							+ Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " END");

				}
				if (db.getVersion() < 7)
				{
					// Clears the important flag on the remark for this address, then
					// insertHelpAccount inserts or flags its own help address.
					String helpEmail = "feedback@support.example";
					ContentValues contentValues = new ContentValues();
					contentValues.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 0);
					db.update("contacts_remark", contentValues, Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[]{helpEmail});
					insertHelpAccount(db);

					// 删除数据库中邮箱地址不合法的联系人及备注
					Cursor emailCursor = db.query("contact", new String[]{Schemas.ContactsSchemaColumns.EMAIL.toString()}, null, null, null, null, null);
					List<String> emailAddForD = new ArrayList<String>();
					while (emailCursor.moveToNext()){
						String e = emailCursor.getString(0);
						if(!StringUtil.isValidEmailAddress(e)){
							emailAddForD.add(e);
						}
					}
					// Splits the rejected addresses into groups. Each group becomes one DELETE
					// whose IN clause needs exactly one placeholder per bound string, which is why
					// makePlaceholders is passed the group's length.
					List<String[]> e4dGroups = ContactManager.devidedEmails(emailAddForD.toArray(new String[]{}));
					for(String[] e4dGroup : e4dGroups){
						int affRows = db.delete("contact", "contact." + Schemas.ContactsSchemaColumns.EMAIL + " IN ("+ContactRepository.makePlaceholders(e4dGroup.length)+")", e4dGroup);
						Log.d("xxx", "删除数据库中异常邮箱的联系人, 单次 affrows =" + affRows);
						int affRowsR = db.delete("contacts_remark", "contacts_remark." + Schemas.ContactsRemarkSchemaColumns.EMAIL + " IN ("+ContactRepository.makePlaceholders(e4dGroup.length)+")", e4dGroup);
						Log.d("xxx", "删除数据库中异常邮箱的备注, 单次 affrows =" + affRowsR);
					}

					// These columns are added after the cleanup, so the deletions above run
					// against the pre-version-7 column set.
					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.PHONE + " TEXT;");
					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.ADDRESS + " TEXT;");
					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.OTHERS + " TEXT;");

				}
				if (db.getVersion() < 8)
				{
					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.REAL_NAME + " TEXT;");

					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.COM_TEL + " TEXT;");

					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.IS_SHARE + " INTEGER DEFAULT 0;");

				}
				if (db.getVersion() < 9)
				{
					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.PINYIN_FULL + " TEXT;");

					db.execSQL("ALTER TABLE contact ADD COLUMN "
							+ Schemas.ContactsSchemaColumns.PINYIN_SIMPLE + " TEXT;");


					db.execSQL("ALTER TABLE contacts_remark ADD COLUMN "
							+ Schemas.ContactsRemarkSchemaColumns.PINYIN_FULL + " TEXT;");

					db.execSQL("ALTER TABLE contacts_remark ADD COLUMN "
							+ Schemas.ContactsRemarkSchemaColumns.PINYIN_SIMPLE + " TEXT;");

					db.execSQL("ALTER TABLE enterprise_contacts ADD COLUMN "
							+ Schemas.EnterpriseContactsSchemaColumns.PINYIN_FULL + " TEXT;");

					db.execSQL("ALTER TABLE enterprise_contacts ADD COLUMN "
							+ Schemas.EnterpriseContactsSchemaColumns.PINYIN_SIMPLE + " TEXT;");

				}

				// Adds the group id column to contacts and creates the group_contacts table. The
				// same statement builds that table in a fresh rebuild.
				if (db.getVersion() < 10)
				{ // group
					db.execSQL("ALTER TABLE contact ADD COLUMN " + Schemas.ContactsSchemaColumns.GROUP_ID+ " TEXT;");
					db.execSQL(SQL_CREATE_GROUP_CONTACTS_REMARK);
				}

			}

			// The new version is written inside the transaction, so it is committed only if every
			// step above succeeded.
			db.setVersion(DB_VERSION);

			db.setTransactionSuccessful();

		} catch (Exception e)
		{
			// The exception is logged and not rethrown. Because setTransactionSuccessful was
			// skipped, endTransaction rolls back, and the version check below turns the failure
			// into a RuntimeException for doDbUpgrade.
			Log.d("xxx", "upgradeDatabase exception:" + e);
		} finally
		{
			db.endTransaction();
		}

		// Reads the version after commit or rollback. It differs from DB_VERSION only when the
		// transaction was rolled back.
		if (db.getVersion() != DB_VERSION)
		{
			throw new RuntimeException("Contacts database upgrade failed!");
		}
	}

	public static final String SQL_DROP_CONTACTS = "DROP TABLE IF EXISTS contact";
	/**
	 * Full current shape of the contact table, including every column the incremental steps add.
	 * Email must be present, unique and non-empty; the uniqueness is what makes CONFLICT_IGNORE
	 * skip duplicate rows during migration.
	 */
	public static final String SQL_CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS contact( " +
			Schemas.ContactsSchemaColumns.EMAIL + " TEXT NOT NULL UNIQUE CHECK(LENGTH(" + Schemas.ContactsSchemaColumns.EMAIL + ") > 0 ) , "
			+ Schemas.ContactsSchemaColumns.NAME + " TEXT, "
			+ Schemas.ContactsSchemaColumns.COMPANY + " TEXT, "
			+ Schemas.ContactsSchemaColumns.DEPARTMENT + " TEXT, "
			+ Schemas.ContactsSchemaColumns.POSITION + " TEXT, "
			+ Schemas.ContactsSchemaColumns.SEND_COUNT + " INTEGER DEFAULT 0, "
			+ Schemas.ContactsSchemaColumns.RECEIVE_COUNT + " INTEGER DEFAULT 0, "
			+ Schemas.ContactsSchemaColumns.DELETED + " INTEGER DEFAULT 0, "
			+ Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + " INTEGER DEFAULT 0, "
			+ Schemas.ContactsSchemaColumns.AVATAR_HASH + " TEXT DEFAULT NULL, "
			+ Schemas.ContactsSchemaColumns.USED_LORMEREL + " INTEGER DEFAULT 0, "
			+ Schemas.ContactsSchemaColumns.MAIL_NAME + " TEXT,"
			+ Schemas.ContactsSchemaColumns.PHONE + " TEXT,"
			+ Schemas.ContactsSchemaColumns.ADDRESS + " TEXT,"
			+ Schemas.ContactsSchemaColumns.OTHERS + " TEXT,"
			+ Schemas.ContactsSchemaColumns.REAL_NAME + " TEXT,"
			+ Schemas.ContactsSchemaColumns.COM_TEL + " TEXT,"
			+ Schemas.ContactsSchemaColumns.IS_SHARE + " INTEGER DEFAULT 0,"
			+ Schemas.ContactsSchemaColumns.PINYIN_FULL + " TEXT,"
			+ Schemas.ContactsSchemaColumns.PINYIN_SIMPLE + " TEXT,"
			+ Schemas.ContactsSchemaColumns.GROUP_ID + " TEXT);";

	public static final String SQL_DROP_ENTERPRISE_CONTACTS = "DROP TABLE IF EXISTS enterprise_contacts";
	/**
	 * Email is unique per enterprise contact and is declared to reference the email column of the
	 * contact-to-department table, which is created later in createDatabaseFromScratch.
	 */
	public static final String SQL_CREATE_ENTERPRISE_CONTACTS = "CREATE TABLE IF NOT EXISTS "
			+ "enterprise_contacts( " + Schemas.EnterpriseContactsSchemaColumns.EMAIL
			+ " TEXT NOT NULL UNIQUE, "
			+ Schemas.EnterpriseContactsSchemaColumns.NAME + " TEXT, "
			+ Schemas.EnterpriseContactsSchemaColumns.NICK_NAME + " TEXT, "
			+ Schemas.EnterpriseContactsSchemaColumns.AVATAR_HASH + " TEXT DEFAULT NULL, "
			+ Schemas.EnterpriseContactsSchemaColumns.PHONE + " TEXT,"
			+ Schemas.EnterpriseContactsSchemaColumns.USED_LORMEREL + " INTEGER DEFAULT 0, "
			+ Schemas.EnterpriseContactsSchemaColumns.COMPANY + " TEXT, "
			+ Schemas.EnterpriseContactsSchemaColumns.SORTID + " INTEGER DEFAULT 1, "
			+ Schemas.EnterpriseContactsSchemaColumns.TOPID + " INTEGER DEFAULT 1, "
			+ Schemas.EnterpriseContactsSchemaColumns.PINYIN_FULL + " TEXT,"
			+ Schemas.EnterpriseContactsSchemaColumns.PINYIN_SIMPLE + " TEXT, "
			+ "FOREIGN KEY ("
			+ Schemas.EnterpriseContactsSchemaColumns.EMAIL + ") REFERENCES "
			+ "enterprise_contacts_department("
			+ Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + "));";

	public static final String SQL_DROP_ENTERPRISE_DEPARTMENT = "DROP TABLE IF EXISTS enterprise_department";
	/**
	 * Department id is unique and is declared to reference the department column of the
	 * contact-to-department table. Sort id is stored as TEXT.
	 */
	public static final String SQL_CREATE_ENTERPRISE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS "
			+ "enterprise_department("
			+ Schemas.EnterpriseDepartmentSchemaColumns.ID + " TEXT NOT NULL UNIQUE, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.NAME + " TEXT, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.PARENT_ID + " TEXT, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.SORT_ID + " TEXT, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.IS_OPEN + " INTEGER DEFAULT 0, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.MEMBER_TOTAL_COUNT + " INTEGER DEFAULT 0, "
			+ Schemas.EnterpriseDepartmentSchemaColumns.CHILD_DEPARTMENT_COUNT + " INTEGER DEFAULT 0,"
			+ " FOREIGN KEY ("
			+ Schemas.EnterpriseDepartmentSchemaColumns.ID + ") REFERENCES "
			+ "enterprise_contacts_department("
			+ Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + "))";

	public static final String SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT = "DROP TABLE IF EXISTS enterprise_contacts_department";
	/**
	 * Link table with no uniqueness constraint, so one email can be linked to several departments,
	 * each with its own leader flag.
	 */
	public static final String SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT = "CREATE TABLE IF NOT EXISTS "
			+ "enterprise_contacts_department("
			+ Schemas.EnterpriseContactDepartmentSchemaColumns.DEPARTMENT_ID + " TEXT NOT NULL, "
			+ Schemas.EnterpriseContactDepartmentSchemaColumns.CONTACTS_EMAIL + " TEXT NOT NULL, "
			+ Schemas.EnterpriseContactDepartmentSchemaColumns.IS_LEADER + " INTEGER DEFAULT 0 );";

	public static final String SQL_DROP_CONTACTS_REMARK = "DROP TABLE IF EXISTS contacts_remark";
	/**
	 * One remark row per email, enforced by UNIQUE. The important flag defaults to 0 and is set to
	 * 1 for the help account.
	 */
	public static final String SQL_CREATE_CONTACTS_REMARK = "CREATE TABLE IF NOT EXISTS "
			+ "contacts_remark("
			+ Schemas.ContactsRemarkSchemaColumns.EMAIL + " TEXT NOT NULL UNIQUE, "
			+ Schemas.ContactsRemarkSchemaColumns.NAME + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.COMPANY + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.DEPARTMENT + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.POSITION + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.PHONES + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.ADDRESS + " TEXT, "
			+ Schemas.ContactsRemarkSchemaColumns.OTHERS + " TEXT,"
			+ Schemas.ContactsRemarkSchemaColumns.IMPORTANT + " INTEGER DEFAULT 0,"
			+ Schemas.ContactsRemarkSchemaColumns.PINYIN_FULL + " TEXT,"
			+ Schemas.ContactsRemarkSchemaColumns.PINYIN_SIMPLE + " TEXT);";


	public static final String SQL_DROP_GROUP_CONTACTS_REMARK = "DROP TABLE IF EXISTS group_contacts";
	/**
	 * Group ids are unique, and the member count defaults to 0.
	 */
	public static final String SQL_CREATE_GROUP_CONTACTS_REMARK = "CREATE TABLE IF NOT EXISTS "
			+ "group_contacts("
			+ Schemas.GroupContactsSchemaColumns.ID + " TEXT NOT NULL UNIQUE, "
			+ Schemas.GroupContactsSchemaColumns.COUNT + " INTEGER DEFAULT 0, "
			+ Schemas.GroupContactsSchemaColumns.NAME + " TEXT );";

	/**
	 * Each table is dropped before it is created, so any data from versions up to 3 is discarded.
	 * Rows from the older per-user file are copied next, and the help account is added last so
	 * that it ends up flagged as important whether or not migration already inserted it.
	 */
	private void createDatabaseFromScratch(SQLiteDatabase db)
	{
		db.execSQL(SQL_DROP_CONTACTS);
		db.execSQL(SQL_CREATE_CONTACTS);

		db.execSQL(SQL_DROP_ENTERPRISE_CONTACTS);
		db.execSQL(SQL_CREATE_ENTERPRISE_CONTACTS);

		db.execSQL(SQL_DROP_ENTERPRISE_DEPARTMENT);
		db.execSQL(SQL_CREATE_ENTERPRISE_DEPARTMENT);

		db.execSQL(SQL_DROP_ENTERPRISE_CONTACTS_DEPARTMENT);
		db.execSQL(SQL_CREATE_ENTERPRISE_CONTACTS_DEPARTMENT);

		db.execSQL(SQL_DROP_CONTACTS_REMARK);
		db.execSQL(SQL_CREATE_CONTACTS_REMARK);

		db.execSQL(SQL_DROP_GROUP_CONTACTS_REMARK);
		db.execSQL(SQL_CREATE_GROUP_CONTACTS_REMARK);

		oldDataMigration(db);//旧数据迁移
		insertHelpAccount(db);//插入帮助账号
	}

	/**
	 * Any failure is logged and swallowed, so a missing or unreadable older file does not roll
	 * back the enclosing rebuild transaction. Rows copied before the failure stay in place.
	 */
	private void oldDataMigration(SQLiteDatabase newDatabase)
	{
		try
		{
			File old_fileZoon = null;
			File old_file = null;

			// Builds <external storage>/Android/data/<package>/files, where one copy of the older
			// database may live; the other copy sits in the app's private database directory.
			File ext_dir = Environment.getExternalStorageDirectory();
			ext_dir = new File(ext_dir, "Android");
			ext_dir = new File(ext_dir, "data");

			ext_dir = new File(ext_dir, LormeRelApplication.getInstance().getPackageName());
			ext_dir = new File(ext_dir, "files");

			old_fileZoon = new File(ext_dir, mUid + ".db");
			old_file = LormeRelApplication.getInstance().getDatabasePath(mUid + ".db");

			// 使用较新的那份旧数据库
			SQLiteDatabase db = null;
			// File.lastModified returns 0 for a missing file, so if only one copy exists it is the
			// one opened. If both are missing, or both have equal timestamps, db stays null and
			// nothing is migrated.
			if (old_file.lastModified() > old_fileZoon.lastModified())
			{
				db = LormeRelApplication.getInstance().openOrCreateDatabase(old_file.getName(), Context.MODE_PRIVATE, null);
			} else if (old_file.lastModified() < old_fileZoon.lastModified())
			{
				db = SQLiteDatabase.openOrCreateDatabase(old_fileZoon, null);
			}

			if (db != null)
			{//老的数据库不为空
				String sql = "SELECT * FROM " + TbUserContacts.TB_NAME;
				// Rows are inserted with CONFLICT_IGNORE, so an email already present in the new
				// table is skipped rather than aborting the migration.
				Cursor cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext())
				{
					newDatabase.insertWithOnConflict("contact", null, oldDBCursorToNewContact(cursor), SQLiteDatabase.CONFLICT_IGNORE);
				}
				// The remarks are copied from the older remark table into contacts_remark in the
				// same way.
				sql = "SELECT * FROM " + TbContactRemark.TB_NAME;
				cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext())
				{
					newDatabase.insertWithOnConflict("contacts_remark", null, oldDBCursorToNewRemark(cursor), SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		} catch (Exception e)
		{
			Log.d(TAG, "old database data migration exception:" + e);
		}
	}

	/**
	 * Maps one row of the older contacts table by column name. The send count is not copied, so it
	 * takes the column default of 0.
	 */
	private ContentValues oldDBCursorToNewContact(Cursor cursor)
	{
		ContentValues values = new ContentValues();
		values.put(Schemas.ContactsSchemaColumns.EMAIL + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_EMAIL)));
		values.put(Schemas.ContactsSchemaColumns.NAME + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_NICK_NAME)));
		values.put(Schemas.ContactsSchemaColumns.COMPANY + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_COMPANY)));
		values.put(Schemas.ContactsSchemaColumns.DEPARTMENT + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_DEPARTMENT)));
		values.put(Schemas.ContactsSchemaColumns.POSITION + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_POSITION)));
		values.put(Schemas.ContactsSchemaColumns.RECEIVE_COUNT + "", cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_RECEIVE_COUNT)));
		// The older table stored visibility and the new one stores deletion, so the value is
		// inverted. Visibility 1 gives deleted 0, and visibility 0 gives deleted 1.
		values.put(Schemas.ContactsSchemaColumns.DELETED + "", 1 - cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_IS_VISIBILITY)));
		values.put(Schemas.ContactsSchemaColumns.AVATAR_HASH + "", cursor.getString(cursor.getColumnIndex(TbUserContacts.F_IMG_HEAD_HASH)));
		// Migrated rows are always marked as non-enterprise contacts.
		values.put(Schemas.ContactsSchemaColumns.IS_EIS_CONTACT + "", 0);
		values.put(Schemas.ContactsSchemaColumns.USED_LORMEREL + "", cursor.getInt(cursor.getColumnIndex(TbUserContacts.F_IS_USED_LORMEREL)));

		return values;
	}

	/**
	 * Maps one row of the older remark table. The older phone, address and remark fields go to the
	 * phones, address and others columns.
	 */
	private ContentValues oldDBCursorToNewRemark(Cursor cursor)
	{
		ContentValues values = new ContentValues();
		String mail = cursor.getString(cursor.getColumnIndex(TbContactRemark.F_EMAIL));
		values.put(Schemas.ContactsRemarkSchemaColumns.EMAIL + "", mail);
		values.put(Schemas.ContactsRemarkSchemaColumns.NAME + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_NICK_NAME)));
		values.put(Schemas.ContactsRemarkSchemaColumns.COMPANY + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_COMPANY)));
		values.put(Schemas.ContactsRemarkSchemaColumns.DEPARTMENT + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_DEPARTMENT)));
		values.put(Schemas.ContactsRemarkSchemaColumns.POSITION + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_POSITION)));
		values.put(Schemas.ContactsRemarkSchemaColumns.PHONES + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_PHONE)));
		values.put(Schemas.ContactsRemarkSchemaColumns.ADDRESS + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_ADDR)));
		values.put(Schemas.ContactsRemarkSchemaColumns.OTHERS + "", cursor.getString(cursor.getColumnIndex(TbContactRemark.F_REMARK)));
		// Only the help address is migrated as important. All other remarks get 0.
		if ("help@support.example".equals(mail))
		{
			values.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 1);
		} else
		{
			values.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 0);
		}
		return values;
	}

	/**
	 * Adds the help address to both contacts and remarks. If a row already exists, the UNIQUE
	 * email makes the insert fail without throwing, so the update that follows is what guarantees
	 * the remark's important flag is 1 in either case.
	 */
	private void insertHelpAccount(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put(Schemas.ContactsSchemaColumns.EMAIL.toString(), "help@support.example");
		db.insert("contact", null, values);

		values = new ContentValues();
		values.put(Schemas.ContactsRemarkSchemaColumns.EMAIL + "", "help@support.example");
		values.put(Schemas.ContactsRemarkSchemaColumns.IMPORTANT + "", 1);
		db.insert("contacts_remark", null, values);

		db.update("contacts_remark", values, Schemas.ContactsRemarkSchemaColumns.EMAIL + " = ?", new String[]{"help@support.example"});
	}

	/**
	 * Table and column names of the older remark table, used only when reading the older database
	 * during migration.
	 */
	public static class TbContactRemark
	{
		public static final String F_ADDR = "f_r_addr";
		public static final String F_BIRTHDAY = "f_r_birthday";
		public static final String F_COMPANY = "f_r_company";
		public static final String F_DATE = "f_r_date";
		public static final String F_DEPARTMENT = "f_r_department";
		public static final String F_EMAIL = "f_r_email";
		public static final String F_IMG_HEAD_HASH = "f_r_img_head_hash";
		public static final String F_NAME = "f_r_name";
		public static final String F_NICK_NAME = "f_r_nick_name";
		public static final String F_PHONE = "f_r_phone";
		public static final String F_POSITION = "f_r_position";
		public static final String F_REMARK = "f_r_remark";
		public static final String TB_NAME = "tb_user_contact_remark";
	}

	/**
	 * Table and column names of the older contacts table. Only some of these columns are read by
	 * oldDBCursorToNewContact.
	 */
	public static class TbUserContacts
	{
		public static final String F_ADDR = "f_addr";
		public static final String F_COMPANY = "f_company";
		public static final String F_DATE = "f_date";
		public static final String F_DEPARTMENT = "f_department";
		public static final String F_EMAIL = "f_email";
		public static final String F_ID = "_id";
		public static final String F_IMG_HEAD_HASH = "f_img_head_hash";
		public static final String F_IMG_HEAD_NAME = "f_img_head";
		public static final String F_IS_ADD = "f_is_add";
		public static final String F_IS_USED_LORMEREL = "f_is_used_lormerel";
		public static final String F_IS_VISIBILITY = "f_is_visibility";
		public static final String F_NICK_NAME = "f_nick_name";
		public static final String F_PHONE = "f_phone";
		public static final String F_POSITION = "f_position";
		public static final String F_RECEIVE_COUNT = "f_receive_count";
		public static final String F_REMARKS = "f_remarks";
		public static final String F_SEND_COUNT = "f_send_count";
		public static final String F_SPELL_NAME = "f_spell_name";
		public static final String F_UPLOAD_STATE = "f_upload_state";
		public static final String TB_NAME = "tb_user_contacts";
	}

}
