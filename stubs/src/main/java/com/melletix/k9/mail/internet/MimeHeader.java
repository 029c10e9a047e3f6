// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The ordered header fields of a message or body part. */
public class MimeHeader {
    private final List<String[]> mFields = new ArrayList<>();

    public void addHeader(String name, String value) {
        mFields.add(new String[]{name, value});
    }

    /** Replaces every field of this name by one field at the place of the first. */
    public void setHeader(String name, String value) {
        if (value == null) {
            removeHeader(name);
            return;
        }
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.get(i)[0].equalsIgnoreCase(name)) {
                mFields.set(i, new String[]{name, value});
                for (int j = mFields.size() - 1; j > i; j--) {
                    if (mFields.get(j)[0].equalsIgnoreCase(name)) {
                        mFields.remove(j);
                    }
                }
                return;
            }
        }
        addHeader(name, value);
    }

    public String[] getHeader(String name) {
        List<String> values = new ArrayList<>();
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        return values.toArray(new String[0]);
    }

    /** The first value, unfolded, or null. */
    public String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values.length == 0 ? null : MimeUtility.unfold(values[0]);
    }

    public void removeHeader(String name) {
        for (int i = mFields.size() - 1; i >= 0; i--) {
            if (mFields.get(i)[0].equalsIgnoreCase(name)) {
                mFields.remove(i);
            }
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        for (String[] field : mFields) {
            if (field[1] != null) {
                out.write((field[0] + ": " + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
