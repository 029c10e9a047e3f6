/*
 * Result codes carried in the result field of server replies.
 */
package cn.lormerel.ares.framework.http;

public interface HttpResult {
    int SUCCESS = 1;
    int FORBID_LOGIN = 9014;
}
