// Replacement back end (test/run only): the promotion host's article share (a share id) and the push token registry (add, delete).
package cn.lormerel.stub.server;

import java.util.Map;
import java.util.UUID;

class AdEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    AdEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/share/article_[n].html", this::shareArticle);
        routes.put("/push/add", r -> pushToken(r, true));
        routes.put("/push/delete", r -> pushToken(r, false));
    }

    /** A share of one article by an authorized device: the id the shared link carries. */
    private Object shareArticle(Request r) throws Exception {
        if (accounts.device(r) == null) {
            return BackendServer.unauthorized();
        }
        return BackendServer.ok().put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
    }

    /**
     * A vendor push token of the calling device: added (the last one of the device counts), or
     * deleted when the device no longer uses it (changed, or unbound); another token stays.
     */
    private Object pushToken(Request r, boolean add) throws Exception {
        BackendState.Device device = accounts.device(r);
        if (device == null) {
            return BackendServer.unauthorized();
        }
        String token = r.param("type") + ":" + r.param("token");
        if (add) {
            state.pushTokens.put(device.id, token);
        } else {
            state.pushTokens.remove(device.id, token);
        }
        return BackendServer.ok();
    }
}
