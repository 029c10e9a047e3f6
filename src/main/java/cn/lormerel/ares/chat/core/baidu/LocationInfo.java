/*
 * Holds one location fix as plain mutable fields: a producer fills them through the setters and
 * readers take them back through the getters, with no checks or conversion in between.
 */
package cn.lormerel.ares.chat.core.baidu;

/**
 * One location fix, copied by LocationManager from the location SDK's result for its listener.
 */
public class LocationInfo {
    /**
     * Strings stay null and numbers stay 0 until their setter runs, so a latitude of 0.0 cannot be
     * told apart from one that was never set.
     */
    private String address;//详细地址
    /**
     * Latitude and longitude are doubles, so fractional degrees are kept here, unlike the long
     * lat/lon of ChatLocationMsg.
     */
    private double latitude;//纬度
    private double longitude;//经度
    private String province;//省
    private String city;//市
    private String district;//区
    /**
     * Kept as the raw int passed to setLocType; no value is interpreted here.
     */
    private int locType;//定位类型
    private long currentTime;//定位时间(毫秒)

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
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

    public int getLocType() {
        return locType;
    }
}
