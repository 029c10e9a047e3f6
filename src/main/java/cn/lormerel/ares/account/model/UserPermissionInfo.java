/*
 * Response model extending BaseInfo that carries a nested block of integer permission fields.
 */
package cn.lormerel.ares.account.model;

import cn.lormerel.ares.framework.model.BaseInfo;

public class UserPermissionInfo extends BaseInfo {

    public Data data;

    /**
     * Non-static inner class, so each instance belongs to an enclosing UserPermissionInfo.
     */
    public class Data {
        public int external;
        public int group;
        public int file;
        public int image;
        public int notice;
        public int send;
        public int login;
    }

}
