// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.ServerUri;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.store.imap.ImapStore;

import java.util.HashMap;
import java.util.Map;

public abstract class RemoteStore extends Store {
    private static final Map<String, Store> sStores = new HashMap<>();

    protected final StoreConfig mStoreConfig;

    protected RemoteStore(StoreConfig storeConfig) {
        mStoreConfig = storeConfig;
    }

    /** One store per store URI; an imap URI gives an IMAP store. */
    public static synchronized Store getInstance(Context context, StoreConfig storeConfig) throws MessagingException {
        String uri = storeConfig.getStoreUri();
        if (uri == null || !uri.startsWith("imap")) {
            throw new MessagingException("Store URI \"" + uri + "\" is not supported");
        }
        Store store = sStores.get(uri);
        if (store == null) {
            ServerSettings settings;
            try {
                settings = decodeStoreUri(uri);
            } catch (IllegalArgumentException e) {
                throw new MessagingException("Invalid store URI", e);
            }
            store = new ImapStore(storeConfig, settings);
            sStores.put(uri, store);
        }
        return store;
    }

    /** Drops (and disconnects) the cached store for this account's URI. */
    public static synchronized void removeInstance(StoreConfig storeConfig) {
        Store store = sStores.remove(storeConfig.getStoreUri());
        if (store instanceof ImapStore) {
            ((ImapStore) store).disconnect();
        }
    }

    public static String createStoreUri(ServerSettings server) {
        return ServerUri.create("imap", server);
    }

    public static ServerSettings decodeStoreUri(String uri) {
        return ServerUri.decode("imap", ServerSettings.Type.IMAP, 143, 993, uri);
    }
}
