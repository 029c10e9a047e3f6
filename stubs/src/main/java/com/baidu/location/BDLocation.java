// Stand-in for the Baidu location SDK's location result; the stand-in client never makes one.
package com.baidu.location;

/**
 * No setters here: getters give 0 or null, unlike the SDK, which fills these.
 */
public class BDLocation {

    private int locType;
    private double latitude;
    private double longitude;
    private String addrStr;
    private String province;
    private String city;
    private String district;
    private String time;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTime() {
        return time;
    }
}
