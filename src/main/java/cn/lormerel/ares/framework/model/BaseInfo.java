package cn.lormerel.ares.framework.model;

import cn.lormerel.ares.framework.http.HttpResult;

/**
 * The common part of the server's JSON replies: a result code and an error text.
 */
public class BaseInfo {

    public int code;
    public String error;

    public boolean isSuccess() {
        return code == HttpResult.SUCCESS;
    }
}
