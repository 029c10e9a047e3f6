/*
 * Hands out increasing process-wide ids from 1; concurrent callers never receive the same id.
 */
package cn.lormerel.ares.framework.http.download;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicInt {
    private static final AtomicInteger mAtomicInt = new AtomicInteger(0);

    public static int getId() {
        return mAtomicInt.incrementAndGet();
    }
}
