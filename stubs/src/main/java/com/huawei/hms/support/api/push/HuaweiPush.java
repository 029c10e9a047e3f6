// Stand-in for the Huawei HMS 2.x push API: no push service, so no token.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {

    public static final Object PUSH_API = new Object();

    public static class HuaweiPushApi {

        /** The token would come back through the push receiver; none ever does here. */
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<>(null);
        }

        public static void getPushState(HuaweiApiClient client) {
        }
    }
}
