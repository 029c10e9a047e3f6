package cn.lormerel.ares.chat.model;

/**
 * Reply of the user-auth check, filled by Gson: the user id and the device id the server gave this
 * device.
 */
public class DeviceInfo {
    private String _id;//用户id
    private String device_id;//设备id

    public String get_id() {
        return _id;
    }

    public String getDevice_id() {
        return device_id;
    }
}
