// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store.imap;

import java.util.ArrayList;

/** A parenthesized (or bracketed) list of an IMAP response: atoms as Strings, nested lists as ImapList. */
class ImapList extends ArrayList<Object> {
    public ImapList getList(int index) {
        return (ImapList) get(index);
    }

    public boolean isList(int index) {
        return index < size() && get(index) instanceof ImapList;
    }

    public String getString(int index) {
        return (String) get(index);
    }
}
