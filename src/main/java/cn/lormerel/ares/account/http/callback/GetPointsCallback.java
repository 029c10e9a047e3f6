/*
 * Receives points totals on success, or an error code and message.
 */
package cn.lormerel.ares.account.http.callback;

public interface GetPointsCallback {
    public void OnSuccess(int total, int consume, int balance, String org);
    public void OnFail(int ret, String info);
}
