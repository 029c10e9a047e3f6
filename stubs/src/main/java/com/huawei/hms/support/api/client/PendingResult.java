// Stand-in for the Huawei HMS 2.x pending call result.
package com.huawei.hms.support.api.client;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
