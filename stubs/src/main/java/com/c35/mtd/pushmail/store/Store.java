// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.store;

import com.c35.mtd.pushmail.exception.MessagingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class Store {
    private static final String C35_SCHEME = "c35://";
    private static final Map<String, Store> sStores = new HashMap<String, Store>();

    /**
     * One store per uri, kept for the life of the process. Only "c35://" + URL-encoded email
     * (Account.getStoreUri) is known.
     */
    public static synchronized Store getInstance(String uri) throws MessagingException {
        Store store = sStores.get(uri);
        if (store == null) {
            if (uri == null || !uri.startsWith(C35_SCHEME) || uri.length() == C35_SCHEME.length()) {
                throw new MessagingException("unknown store uri " + uri);
            }
            try {
                store = new C35Store(URLDecoder.decode(uri.substring(C35_SCHEME.length()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException(uri, e);
            }
            sStores.put(uri, store);
        }
        return store;
    }
}
