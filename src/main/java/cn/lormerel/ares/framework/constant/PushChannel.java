/*
 * Lists the push channels, each carrying a short type string in its public type field.
 */
package cn.lormerel.ares.framework.constant;

/**
 * <p>Description: 推送渠道</p>
 */

public enum PushChannel {
    /**
     * MQTT
     */
    MQTT("mqtt"),
    /**
     * 华为推送
     */
    HUAWEI("hwpush"),
    /**
     * 小米推送
     */
    MI("mipush"),
    /**
     * 友盟推送
     */
    UMENG("umpush");

    public String type;

    private PushChannel(String t) {
        type = t;
    }
}
