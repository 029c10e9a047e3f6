// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = (personal == null || personal.trim().length() == 0) ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * The readable form, "Name <user@host>", or the bare address; the name is quoted only when it
     * holds an RFC 822 special character.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        String personal = mPersonal;
        for (char c : "()<>@,;:\\\".[]".toCharArray()) {
            if (personal.indexOf(c) != -1) {
                personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                break;
            }
        }
        return personal + " <" + mAddress + ">";
    }

    /** The header form, with a non-ASCII name as an encoded word. */
    public String toEncodedString() {
        return toInternetAddress().toString();
    }

    private InternetAddress toInternetAddress() {
        InternetAddress internetAddress = new InternetAddress();
        internetAddress.setAddress(mAddress);
        try {
            internetAddress.setPersonal(mPersonal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return internetAddress;
    }

    /** Parses an address list header (names decoded); unparsable text gives no addresses. */
    public static Address[] parse(String headerValue) {
        List<Address> addresses = new ArrayList<>();
        if (headerValue != null) {
            try {
                for (InternetAddress internetAddress : InternetAddress.parseHeader(headerValue, false)) {
                    addresses.add(new Address(internetAddress.getAddress(), internetAddress.getPersonal()));
                }
            } catch (AddressException e) {
                return new Address[0];
            }
        }
        return addresses.toArray(new Address[0]);
    }

    public static String toEncodedString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toEncodedString());
        }
        return sb.toString();
    }
}
