/*
 * Names the SQLite tables and columns used by this package. Each String constant is a table name,
 * and each nested enum lists columns, mapping a constant to its SQL column name through toString
 * so a constant can be concatenated straight into SQL text. The constant names are not the column
 * names: ContactsRemarkSchemaColumns.PHONES yields "remark_phone", while Enum.valueOf expects
 * "PHONES", not "remark_phone".
 */
package cn.lormerel.ares.contact.database;

public class Schemas {

    public static final String Contact_Schema_Name = "contact";

    public static final String EnterpriseContacts_Schema_Name = "enterprise_contacts";
    public static final String EnterpriseDepartment_Schema_Name = "enterprise_department";
    public static final String EnterpriseContactDepartment_Schema_Name = "enterprise_contacts_department";

    public static final String ContactsRemark_Schema_Name = "contacts_remark";

    public static final String GroupContacts_Schema_Name = "group_contacts";


    /**
     * These columns carry no prefix, while the enterprise and remark enums prefix theirs with eis_
     * and remark_, so their names stay distinct from these if the tables are joined.
     */
    public enum ContactsSchemaColumns {
        EMAIL("email"),
        NAME("name"),
        COMPANY("company"),
        DEPARTMENT("department"),
        POSITION("position"),
        SEND_COUNT("send_count"),
        RECEIVE_COUNT("receive_count"),
        DELETED("deleted"),
        IS_EIS_CONTACT("is_eis_contact"),
        AVATAR_HASH("avatar_hash"),
        USED_LORMEREL("used_lormerel"),
        MAIL_NAME("mail_name"),
        PHONE("phone"),
        ADDRESS("address"),
        OTHERS("others"),
        REAL_NAME("real_name"),
        COM_TEL("com_tel"),
        IS_SHARE("is_share"),
        PINYIN_FULL("pinyin_full"),
        PINYIN_SIMPLE("pinyin_simple"),
        GROUP_ID("group_id")
        ;

        /**
         * Public and readable directly, holding the same value that toString returns.
         */
        public String mColumnName;

        ContactsSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        /**
         * Returning the column name rather than the constant name is what makes "SELECT " + EMAIL
         * produce "SELECT email".
         */
        @Override
        public String toString() {
            return mColumnName;
        }
    }

    /**
     * Every column here carries the eis_ prefix, NAME included, so it becomes eis_name rather than
     * the plain name used by ContactsSchemaColumns.
     */
    public enum EnterpriseDepartmentSchemaColumns {
        ID("eis_id"),
        NAME("eis_name"),
        PARENT_ID("eis_parent_id"),
        SORT_ID("eis_sort_id"),
        IS_OPEN("eis_is_open"),
        MEMBER_TOTAL_COUNT("eis_member_total_count"),
        CHILD_DEPARTMENT_COUNT("eis_child_department_count")
        ;

        public String mColumnName;
        EnterpriseDepartmentSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String toString() {
            return mColumnName;
        }
    }

    /**
     * All columns take the eis_ prefix except SORTID and TOPID, which map to sortid and topid
     * exactly as written.
     */
    public enum EnterpriseContactsSchemaColumns {
        EMAIL("eis_email"),
        NAME("eis_name"),
        NICK_NAME("eis_nick_name"),
        AVATAR_HASH("eis_avatar_hash"),
        PHONE("eis_phone"),
        USED_LORMEREL("eis_used_lormerel"),
        COMPANY("eis_company"),
        SORTID("sortid"),
        TOPID("topid"),
        PINYIN_FULL("eis_pinyin_full"),
        PINYIN_SIMPLE("eis_pinyin_simple")
        ;

        public String mColumnName;
        EnterpriseContactsSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String toString() {
            return mColumnName;
        }
    }

    /**
     * Three columns, each with the eis_ prefix.
     */
    public enum EnterpriseContactDepartmentSchemaColumns {
        DEPARTMENT_ID("eis_department_id"),
        CONTACTS_EMAIL("eis_contacts_email"),
        IS_LEADER("eis_is_leader")
                ;

        public String mColumnName;
        EnterpriseContactDepartmentSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String toString() {
            return mColumnName;
        }
    }

    /**
     * PHONES maps to the singular remark_phone; use the enum constant rather than deriving the
     * column from the constant's name.
     */
    public enum ContactsRemarkSchemaColumns {
        EMAIL("remark_email"),
        NAME("remark_name"),
        COMPANY("remark_company"),
        DEPARTMENT("remark_department"),
        POSITION("remark_position"),
        PHONES("remark_phone"),
        ADDRESS("remark_address"),
        OTHERS("remark_others"),
        IMPORTANT("remark_important"),
        PINYIN_FULL("remark_pinyin_full"),
        PINYIN_SIMPLE("remark_pinyin_simple")
        ;

        /**
         * Package-private, unlike the first four enums, so code outside this package must use
         * toString to get the column name.
         */
        String mColumnName;
        ContactsRemarkSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String toString() {
            return mColumnName;
        }
    }

    public enum GroupContactsSchemaColumns {
        ID("id"),
        COUNT("count"),
        NAME("name")
        ;

        /**
         * Also package-private, so outside this package toString is the only accessor; NAME yields
         * "name", the same string as ContactsSchemaColumns.NAME.
         */
        String mColumnName;

        GroupContactsSchemaColumns(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String toString() {
            return mColumnName;
        }
    }
}
