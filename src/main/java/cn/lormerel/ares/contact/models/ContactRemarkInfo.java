/*
 * Holds the user's editable notes about one contact as plain mutable fields. The phone list can be
 * rebuilt in place by calling clearPhones and then addPhone once per number, in the order the
 * numbers should appear.
 */
package cn.lormerel.ares.contact.models;

import org.apache.commons.lang3.StringUtils;

/**
 * The user's own remark for a contact (one row of contacts_remark, keyed by email); phones is a
 * comma-separated list.
 */
public class ContactRemarkInfo {
    private String email;
    private String name;
    private String company;
    private String department;
    private String position;
    private String phones;
    private String address;
    private String others;
    /**
     * A primitive, so it reads false until setImportant is called and can never be null.
     */
    private boolean important;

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

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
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

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public void clearPhones() {
        // Sets null rather than an empty string. addPhone treats both as empty, so the next number
        // starts a new list.
        phones = null;
    }

    /**
     * Appends one number to the comma-separated list; the caller strips commas from it first.
     */
    public void addPhone(String phone) {
        // A null or empty list takes the number as it is, so no leading comma appears. For
        // example, after clearPhones, addPhone("123") gives "123", and a following addPhone("456")
        // gives "123,456".
        phones = StringUtils.isEmpty(phones) ? phone : phones + "," + phone;
    }
}
