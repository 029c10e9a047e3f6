// Stand-in for the Baidu location SDK client: no location service here, so no fix is ever delivered.
package com.baidu.location;

import android.content.Context;

public class LocationClient {

    public LocationClient(Context context, LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void requestLocation() {
    }
}
