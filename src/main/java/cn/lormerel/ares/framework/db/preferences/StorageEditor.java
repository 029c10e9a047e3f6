/*
 * Buffers pending writes in a map and pending deletions in a list, and keeps each key in at most
 * one of them. The typed put methods store text through putString. commit passes both collections
 * to Storage.doInTransaction and then empties them, so the same editor can be used again.
 */
package cn.lormerel.ares.framework.db.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects changes to a {@link Storage}; nothing is written until {@link #commit()}.
 */
public class StorageEditor {

    private final Storage mStorage;
    private final Map<String, String> mChanges = new HashMap<>();
    private final List<String> mRemovals = new ArrayList<>();

    StorageEditor(Storage storage) {
        mStorage = storage;
    }

    public StorageEditor putString(String key, String value) {
        // Storage cannot hold nulls, so a null value turns into a removal.
        if (value == null) {
            remove(key);
        } else {
            // Drops any pending removal so the key is not both deleted and set.
            mRemovals.remove(key);
            mChanges.put(key, value);
        }
        return this;
    }

    public StorageEditor putBoolean(String key, boolean value) {
        return putString(key, String.valueOf(value));
    }

    public StorageEditor putInt(String key, int value) {
        return putString(key, String.valueOf(value));
    }

    public StorageEditor putLong(String key, long value) {
        return putString(key, String.valueOf(value));
    }

    /**
     * Stores the value's text form, which the typed getters of Storage parse back.
     */
    public StorageEditor putObject(String key, Object value) {
        return putString(key, value == null ? null : String.valueOf(value));
    }

    public StorageEditor remove(String key) {
        mChanges.remove(key);
        // The list check keeps a key from being queued for deletion twice.
        if (!mRemovals.contains(key)) {
            mRemovals.add(key);
        }
        return this;
    }

    /**
     * Removes every key that starts with {@code prefix}.
     */
    public StorageEditor removeAll(String prefix) {
        // Only keys already committed are scanned, so an uncommitted put in this editor whose key
        // has the prefix is kept.
        for (String key : mStorage.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                remove(key);
            }
        }
        return this;
    }

    public boolean commit() {
        mStorage.doInTransaction(mChanges, mRemovals);
        mChanges.clear();
        mRemovals.clear();
        // Always true; a failure shows up as an exception from doInTransaction, and then the
        // pending edits are not cleared.
        return true;
    }
}
