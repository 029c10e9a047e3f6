/*
 * Plain MailAddress: a display name and an address, both fixed at construction.
 */
package cn.lormerel.ares.mail.model;

public class MailAddressBean implements MailAddress {

    private String mName;
    private String mAddress;

    public MailAddressBean(String name, String address) {
        this.mName = name;
        this.mAddress = address;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }
}
