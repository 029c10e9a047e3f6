package cn.lormerel.ares.chat.core.mqtt.bean;

import java.io.InputStream;

/**
 * Settings of the connection to the chat broker, read by Connection. Defaults: keep-alive 60 s,
 * connect timeout 30 s, a persistent session (cleanSession false) and automatic reconnect. SSL is
 * used once a key store is given with setSsl; a last will is sent only when its topic is set.
 */
public class MqttConfig {
    private final String host;
    private final int port;
    private final String clientId;
    private String username;
    private String password;
    private int keepalive = 60;//秒
    private int timeout = 30;//秒
    private boolean cleanSession = false;
    private boolean automaticReconnect = true;
    private InputStream sslInputStream;
    private String sslPassword;
    private String topic;//遗嘱主题
    private String message;//遗嘱内容
    private int qos = 1;
    private boolean retained = false;

    public MqttConfig(String host, int port, String clientId) {
        this.host = host;
        this.port = port;
        this.clientId = clientId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public boolean isSslConnection() {
        return sslInputStream != null;
    }

    public InputStream getSslInputStream() {
        return sslInputStream;
    }

    public String getSslPassword() {
        return sslPassword;
    }

    public void setSsl(InputStream sslInputStream, String sslPassword) {
        this.sslInputStream = sslInputStream;
        this.sslPassword = sslPassword;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setWill(String topic, String message, int qos, boolean retained) {
        this.topic = topic;
        this.message = message;
        this.qos = qos;
        this.retained = retained;
    }
}
