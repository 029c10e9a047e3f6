package cn.lormerel.ares.chat.model;

import java.io.Serializable;

/**
 * Body of a location message. The JSON carries lat/lon as numbers read with optLong, so whole degrees are kept.
 */
public class ChatLocationMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private long lat;//纬度
    private long lon;//经度
    private String disc;//位置描述, JSON "desc"

    public long getLat() {
        return lat;
    }

    public void setLat(long lat) {
        this.lat = lat;
    }

    public long getLon() {
        return lon;
    }

    public void setLon(long lon) {
        this.lon = lon;
    }

    public String getDisc() {
        return disc;
    }

    public void setDisc(String disc) {
        this.disc = disc;
    }

    @Override
    public String toString() {
        return "ChatLocationMsg{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", disc='" + disc + '\'' +
                '}';
    }
}
