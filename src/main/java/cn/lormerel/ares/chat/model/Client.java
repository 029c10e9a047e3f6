/*
 * Holds one logged-in client of the account as plain data, filled through setters and read through
 * getters. toString prints every field, so the whole record can be shown in a single log line.
 * Each field starts as null, or as 0 for loginTime, until it is set.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.ClientStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ClientTypeEnum;

/**
 * A client (device) logged in with the user's account, as reported by the server or by a system message.
 */
public class Client {
    /**
     * clientId and mqttClientId are separate fields, so one device can carry two different ids.
     * Neither is checked here for null or duplicates.
     */
    private String clientId;//客户端id
    private String clientIP;//客户端ip
    private String clientName;//客户端名称
    private String email;//账号
    private String mqttClientId;//mqtt客户端id
    /**
     * Has a setter but no getter here, so within this class the login time is only read by
     * toString.
     */
    private long loginTime;//登录时间
    private ClientTypeEnum clientTypeEnum;//客户端类型
    private ClientStateEnum clentStateEnum;//客户端状态

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public ClientTypeEnum getClientTypeEnum() {
        return clientTypeEnum;
    }

    public void setClientTypeEnum(ClientTypeEnum clientTypeEnum) {
        this.clientTypeEnum = clientTypeEnum;
    }

    public ClientStateEnum getClentStateEnum() {
        return clentStateEnum;
    }

    public void setClentStateEnum(ClientStateEnum clentStateEnum) {
        this.clentStateEnum = clentStateEnum;
    }

    /**
     * Joins all eight fields. Null ones print as the text null, and enum values print through
     * their own toString.
     */
    @Override
    public String toString() {
        return "Client{" +
                "clientId='" + clientId + '\'' +
                ", clientIP='" + clientIP + '\'' +
                ", clientName='" + clientName + '\'' +
                ", email='" + email + '\'' +
                ", mqttClientId='" + mqttClientId + '\'' +
                ", loginTime=" + loginTime +
                ", clientTypeEnum=" + clientTypeEnum +
                ", clentStateEnum=" + clentStateEnum +
                '}';
    }
}
