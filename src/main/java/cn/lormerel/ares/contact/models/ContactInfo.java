/*
 * Holds one contact's values in two parallel sets, the contact's own and the eis-prefixed ones,
 * with ContactInfoWrapper choosing between them for display. Apart from the four avatar helpers,
 * every method reads or writes a single field with no checks, so strings may be null or blank and
 * booleans and counts start at false and 0.
 */
package cn.lormerel.ares.contact.models;

import org.apache.commons.lang3.StringUtils;

public class ContactInfo {
    /**
     * Own values; their names parallel the columns in Schemas.ContactsSchemaColumns, e.g. mailName
     * and MAIL_NAME, comTel and COM_TEL.
     */
    private String name;
    private String email;
    private String avatarHash;
    private String company;
    private String department;
    private String position;
    private String mailName;
    private String phone;
    private String address;
    private String others;
    private String realName;
    private String comTel;
    private String groupId;

    private boolean isShare;

    /**
     * The eis-prefixed values; ContactInfoWrapper prefers eisName, eisNickName, eisCompany,
     * eisDepartment and eisPhone over the matching own fields, but prefers the own avatar over
     * eisAvatarHash.
     */
    private boolean isEISContact;
    private String eisAvatarHash;
    private String eisName;
    private String eisNickName;
    private String eisCompany;
    private String eisDepartment;
    private String eisPhone;
    private boolean isLeader;

    /**
     * Two separate flags; ContactInfoWrapper.isUsedLormeRel reports true when either one is set.
     */
    private boolean usedLormeRel;
    private boolean eisUsedLormeRel;
    /**
     * Plain counters with no bounds or increment logic here; callers always set the whole value.
     */
    private int sendCount;
    private int receiveCount;

    /**
     * setDeleted, setShare, setLeader and setEISContact drop the is prefix of their fields, while
     * the matching getters keep it.
     */
    private boolean isDeleted;

    /**
     * Appends "_small" to a non-blank hash, so "ab12" gives "ab12_small"; a null, empty or
     * whitespace-only hash gives null rather than "_small" alone.
     */
    public String getEISAvatarUrl_S() {
        return !StringUtils.isBlank(eisAvatarHash) ? eisAvatarHash + "_small" : null;
    }

    /**
     * Normalises blank to null, so callers get either a non-blank hash or null, whereas
     * getEisAvatarHash still returns the raw value, blank included.
     */
    public String getEISAvatarUrl() {
        return !StringUtils.isBlank(eisAvatarHash) ? eisAvatarHash : null;
    }

    /**
     * Same rule as getEISAvatarUrl_S, applied to avatarHash.
     */
    public String getAvatarUrl_S() {
        return !StringUtils.isBlank(avatarHash) ? avatarHash + "_small" : null;
    }

    /**
     * Returns avatarHash when non-blank and null otherwise, unlike getAvatarHash, which returns it
     * untouched.
     */
    public String getAvatarUrl() {
        return !StringUtils.isBlank(avatarHash) ? avatarHash : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * The eis counterpart of usedLormeRel, stored separately and never merged into it here.
     */
    public boolean isEisUsedLormeRel() {
        return eisUsedLormeRel;
    }

    public void setEisUsedLormeRel(boolean eisUsedLormeRel) {
        this.eisUsedLormeRel = eisUsedLormeRel;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isEISContact() {
        return isEISContact;
    }

    public void setEISContact(boolean EISContact) {
        isEISContact = EISContact;
    }

    public String getEisName() {
        return eisName;
    }

    public void setEisName(String eisName) {
        this.eisName = eisName;
    }

    public String getEisNickName() {
        return eisNickName;
    }

    public void setEisNickName(String eisNickName) {
        this.eisNickName = eisNickName;
    }

    public String getEisAvatarHash() {
        return eisAvatarHash;
    }

    public void setEisAvatarHash(String eisAvatarHash) {
        this.eisAvatarHash = eisAvatarHash;
    }

    public String getEisCompany() {
        return eisCompany;
    }

    public void setEisCompany(String eisCompany) {
        this.eisCompany = eisCompany;
    }

    public String getEisDepartment() {
        return eisDepartment;
    }

    public void setEisDepartment(String eisDepartment) {
        this.eisDepartment = eisDepartment;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public String getEisPhone() {
        return eisPhone;
    }

    public void setEisPhone(String eisPhone) {
        this.eisPhone = eisPhone;
    }

    public boolean isUsedLormeRel() {
        return usedLormeRel;
    }

    public void setUsedLormeRel(boolean usedLormeRel) {
        this.usedLormeRel = usedLormeRel;
    }

    public String getMailName() {
        return mailName;
    }

    public void setMailName(String mailName) {
        this.mailName = mailName;
    }

    /**
     * Stored as one string; ContactInfoWrapper.phoneStringToList splits it on commas for display.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOthers() {
        return others;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getComTel() {
        return comTel;
    }

    public void setComTel(String comTel) {
        this.comTel = comTel;
    }

    public boolean isShare() {
        return isShare;
    }

    public void setShare(boolean share) {
        isShare = share;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
