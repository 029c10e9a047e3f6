package cn.lormerel.ares.framework.db;

import cn.lormerel.ares.framework.LormeRelException;

/**
 * Thrown when the storage that holds a database is not mounted or cannot be used.
 */
public class UnavailableStorageException extends LormeRelException {

    public UnavailableStorageException(String message) {
        super(message);
    }

    public UnavailableStorageException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
