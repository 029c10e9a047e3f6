/*
 * Carries one contact's enterprise-directory entry as a plain bean with no logic of its own. Each
 * field is set and read only through its accessor pair, and both boolean flags read false until
 * they are set.
 */
package cn.lormerel.ares.contact.models.eis;

/**
 * Enterprise-directory data of one contact, read from the enterprise contact and department tables.
 */
public class ContactEISInfo {
    private String email;
    private String name;
    private String nickName;
    private String avatarHash;
    /**
     * Primitive, so a missing value and false cannot be told apart.
     */
    private boolean usedLormeRel;
    private String company;
    /**
     * Unlike ContactRemarkInfo, this holds a single string, and nothing here splits it into
     * several numbers.
     */
    private String phone;
    private String department;
    /**
     * Defaults to false, like usedLormeRel.
     */
    private boolean leader;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public boolean isUsedLormeRel() {
        return usedLormeRel;
    }

    public void setUsedLormeRel(boolean usedLormeRel) {
        this.usedLormeRel = usedLormeRel;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }
}
