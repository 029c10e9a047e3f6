/*
 * Reads a server settings reply into an IMAP block and an SMTP block, each holding host, port and
 * security, plus a type string.
 */
package cn.lormerel.ares.mail.model;

import org.json.JSONObject;

public class MailServerSetting {
    public Imap imap;
    public Smtp smtp;
    public String type;

    /**
     * Returns null for a null object or when "result" is missing or 0. Otherwise it fills both
     * blocks, reading each "ssl" number into security. Absent keys give empty strings or 0.
     */
    public static MailServerSetting fromJson(JSONObject jsonObject) throws Exception {
        MailServerSetting setting = null;
        if (jsonObject != null) {
            if (jsonObject.optInt("result") != 0 ) {
                setting = new MailServerSetting();
                setting.imap = new Imap();
                setting.smtp = new Smtp();
                setting.type = jsonObject.optString("type");

                JSONObject imapObj = jsonObject.optJSONObject("imap");
                setting.imap.host = imapObj.optString("host");
                setting.imap.port = imapObj.optInt("port");
                setting.imap.security = imapObj.optInt("ssl");

                JSONObject smtpObj = jsonObject.optJSONObject("smtp");
                setting.smtp.host = smtpObj.optString("host");
                setting.smtp.port = smtpObj.optInt("port");
                setting.smtp.security = smtpObj.optInt("ssl");
            }
        }

        return setting;
    }

    public static class Imap {
        public String host;
        public int port;
        public int security;
    }

    public static class Smtp {
        public String host;
        public int port;
        public int security;
    }
}
