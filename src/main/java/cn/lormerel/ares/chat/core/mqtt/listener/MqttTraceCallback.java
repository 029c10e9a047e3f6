package cn.lormerel.ares.chat.core.mqtt.listener;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Sends the Paho client's trace output to the Android log (only while tracing is enabled).
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
