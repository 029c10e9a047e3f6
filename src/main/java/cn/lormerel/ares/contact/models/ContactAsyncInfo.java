/*
 * Shapes a JSON payload for Gson in three levels: DataX holds a result code and a list of Data,
 * and each Data holds an id, count, name and a list of Users.
 */
package cn.lormerel.ares.contact.models;

import cn.lormerel.ares.framework.model.BaseInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactAsyncInfo extends BaseInfo {

    public DataX data;

    public static class DataX {
        /**
         * Gson fills resultX from the JSON key "result"; every other field in these classes is
         * matched by its own name.
         */
        @SerializedName("result")
        public int resultX;
        public List<Data> data;
    }

    public static class Data {
        public String id;
        public int count;
        public String name;
        public List<Users> users;
    }

    public static class Users {
        public String name;
        public String email;
        public String company;
        public String department;
        public String jobTitle;
        public String mobilePhone;
        public String sex;
    }

}
