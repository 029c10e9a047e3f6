// Stand-in for the Huawei HMS 2.x push token result.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
