// Stand-in for the iFlytek speech SDK's error; the stand-in recognizer never reports one.
package com.iflytek.cloud;

public class SpeechError {

    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
