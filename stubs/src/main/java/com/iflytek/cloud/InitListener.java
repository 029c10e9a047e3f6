// Stand-in for the iFlytek speech SDK's engine init callback.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
