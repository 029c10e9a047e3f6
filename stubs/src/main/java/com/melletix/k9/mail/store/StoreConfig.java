// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store;

import com.melletix.k9.mail.NetworkType;

/**
 * The account a store or transport works for: server URIs and the special folder names the store
 * fills in while checking settings.
 */
public interface StoreConfig {
    String getStoreUri();

    String getTransportUri();

    String getInboxFolderName();

    String getDraftsFolderName();

    String getOutboxFolderName();

    void setInboxFolderName(String name);

    void setDraftsFolderName(String name);

    void setSentFolderName(String name);

    void setTrashFolderName(String name);

    void setSpamFolderName(String name);

    void setArchiveFolderName(String name);

    void setAutoExpandFolderName(String name);

    boolean subscribedFoldersOnly();

    boolean useCompression(NetworkType type);

    int getMaximumAutoDownloadMessageSize();

    boolean allowRemoteSearch();

    boolean isRemoteSearchFullText();

    boolean isPushPollOnConnect();

    int getDisplayCount();

    int getIdleRefreshMinutes();

    boolean is35();

    void set35(boolean is35);
}
