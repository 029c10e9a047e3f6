/*
 * Response model for a verification call: host addresses, a domain and per-service details nested
 * under data, with permission flags kept alongside.
 */
package cn.lormerel.ares.account.model;

import cn.lormerel.ares.framework.model.BaseInfo;

public class VerifyEisInfo extends BaseInfo {


    public Data data;
    /**
     * Permission sits at the top level beside data, not inside it.
     */
    public Permission permission;

    /**
     * Same integer fields as UserPermissionInfo.Data, declared separately here.
     */
    public class Permission {
        public int external;
        public int group;
        public int file;
        public int image;
        public int notice;
        public int send;
        public int login;
    }

    public class Data {
        public String oa_host;
        public String crm_host;
        public String eis_host;
        public String domain;
        public Services services;

        /**
         * Each service has its own nested type; Oa and Mail share the same two fields.
         */
        public class Services {
            public Eis eis;
            public Mail mail;
            public Oa oa;
            public class Oa{
                public String name;
                public String email;
            }
            public class Mail {
                public String name;
                public String email;
            }
            public class Eis {
                public String name;
                public String url;
                public String token;
                public int expire;
            }
        }
    }
}
