package cn.lormerel.ares.chat.core.mqtt.bean;

import java.io.InputStream;

/**
 * Settings of the connection to the chat broker, read by Connection: the host, port, client id and
 * user, a keep-alive of 60 s, a connect timeout of 30 s, a persistent session (cleanSession false)
 * and automatic reconnect; no SSL key store and no last will.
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

    public int getTimeout() {
        return timeout;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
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
}
