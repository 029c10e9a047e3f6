// Stand-in for the iFlytek speech SDK's result; the stand-in recognizer never makes one.
package com.iflytek.cloud;

public class RecognizerResult {

    private String mResultString;

    public String getResultString() {
        return mResultString;
    }
}
