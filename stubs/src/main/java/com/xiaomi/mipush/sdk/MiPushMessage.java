// Stand-in for the Xiaomi push SDK message; no MiPush receiver runs here to deliver one.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private String content;
    private byte[] payload;

    public String getContent() {
        return content;
    }

    public byte[] getPayload() {
        return payload;
    }
}
