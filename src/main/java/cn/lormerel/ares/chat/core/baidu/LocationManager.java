/*
 * Turns fixes from the Baidu location SDK into LocationInfo objects for one registered callback.
 * The constructor builds the LocationClient with options for either a single fix or a repeating
 * one. start() starts the client, attaches the inner listener and requests a fix, and stop()
 * detaches the listener before stopping the client. Each result arrives at MyLocationListener,
 * which copies address, coordinates, region and location type into a LocationInfo and passes it
 * on; while no callback is set, results are dropped.
 */
package cn.lormerel.ares.chat.core.baidu;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationManager {

    /**
     * Period in milliseconds between fixes when cycling is requested; passed to setScanSpan.
     */
    public static final int INTERVAL_TIME = 5000;

    private static final String TAG = LocationManager.class.getSimpleName();

    public LocationClient mLocationClient = null;
    /**
     * One listener instance is kept so that stop() unregisters the same object that start()
     * registered.
     */
    public BDLocationListener mBdLocationListener = new MyLocationListener();
    /**
     * Receives every converted fix; while it is null, MyLocationListener forwards nothing.
     */
    private OnLocationReceivedListener mOnLocationReceivedListener;

    /**
     * isCycleLocacle true yields a fix every INTERVAL_TIME ms until stop(); false asks for a
     * single fix.
     */
    public LocationManager(Context context, boolean isCycleLocacle) {
        mLocationClient = new LocationClient(context, getDefaultLocationClientOption(isCycleLocacle));

    }

    /**
     * The scan interval is INTERVAL_TIME (5000 ms) when cycling and 0 (locate once) otherwise. Cached
     * positions are disabled and a request times out after 12 * 1000 = 12 s.
     */
    public LocationClientOption getDefaultLocationClientOption(boolean isCycleLocacle) {
        LocationClientOption mOption = new LocationClientOption();
        /**
         * 设置定位模式，三选一 LocationMode.Hight_Accuracy
         * ：高精度；LocationMode. Battery_Saving：低功耗；LocationMode.
         * Device_Sensors：仅使用设备。
         */
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        /**
         * 设置返回定位结果是经纬度 bd09ll 返回百度经纬度坐标系 ；gcj02返回国测局经纬度坐标系。
         */
        mOption.setCoorType("bd09ll");

        /**
         * 设置返回定位结果的时间间隔，单位：毫秒
         */
        mOption.setScanSpan(isCycleLocacle ? INTERVAL_TIME : 0);

        /**
         * 设置是否需要地址信息 true为需要 false为不需要
         */
        mOption.setIsNeedAddress(true);

        /**
         * 设置是否需要位置描述信息 true为需要 false为不需要
         */
        mOption.setIsNeedLocationDescribe(false);

        /**
         * 设置是否需要设备方向结果 true为需要 false为不需要
         */
        mOption.setNeedDeviceDirect(false);

        mOption.setLocationNotify(false);

        mOption.setIgnoreKillProcess(false);

        mOption.setIsNeedLocationDescribe(false);// 是否需要位置描述信息
        mOption.setIsNeedLocationPoiList(false);// 是否需要POI结果
        mOption.SetIgnoreCacheException(true);
        mOption.disableCache(true);// 禁止启用缓存定位

        /**
         * 设置是否使用gps 使用高精度和仅用设备两种定位模式的，参数必须设置为true
         */
        mOption.setOpenGps(true);

        /**
         * 设置请求超时的时间
         */
        mOption.setTimeOut(12 * 1000);
        return mOption;
    }

    /**
     * 启动定位功能
     */
    public void start() {
        // Starts the client, then attaches the converting listener and asks for a fix right away
        // instead of waiting for a scan period.
        mLocationClient.start();
        mLocationClient.registerLocationListener(mBdLocationListener);
        mLocationClient.requestLocation();

    }

    /**
     * 关闭定位功能
     */
    public void stop() {
        // The listener is detached first, so results are no longer forwarded through it, and then
        // the client is stopped.
        mLocationClient.unRegisterLocationListener(mBdLocationListener);
        mLocationClient.stop();
    }

    // 监听函数，有更新位置要求实时返回
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A missing fix is still reported, as a null LocationInfo, so the callback has to
            // handle null.
            if (location == null) {
                if (mOnLocationReceivedListener != null) {
                    mOnLocationReceivedListener.onReceiveLocation(null);
                }
            } else {
                if (mOnLocationReceivedListener != null) {
                    LocationInfo locationInfo = new LocationInfo();
                    locationInfo.setAddress(location.getAddrStr());
                    locationInfo.setLatitude(location.getLatitude());
                    locationInfo.setLongitude(location.getLongitude());
                    locationInfo.setProvince(location.getProvince());
                    locationInfo.setCity(location.getCity());
                    locationInfo.setDistrict(location.getDistrict());
                    locationInfo.setLocType(location.getLocType());
                    // The SDK time string is read with the pattern yyyy-MM-dd HH:mm:ss and
                    // converted to epoch milliseconds; if it does not match, the current device
                    // time is used instead.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = df.parse(location.getTime());
                        locationInfo.setCurrentTime(date.getTime());
                    } catch (ParseException e) {
                        locationInfo.setCurrentTime(System.currentTimeMillis());
                    }
                    mOnLocationReceivedListener.onReceiveLocation(locationInfo);
                }
            }
        }

        @Override
        public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
        }
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public void setOnLocationReceivedListener(OnLocationReceivedListener listener) {
        mOnLocationReceivedListener = listener;
    }

    /**
     * Callback for converted fixes; info is null when the SDK delivered no location.
     */
    public interface OnLocationReceivedListener {
        public void onReceiveLocation(LocationInfo info);
    }

}
