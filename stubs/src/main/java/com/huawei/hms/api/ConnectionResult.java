// Stand-in for the Huawei HMS 2.x connection result; the stand-in client never reports one.
package com.huawei.hms.api;

public class ConnectionResult {
}
