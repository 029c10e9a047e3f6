// Replacement back end (test/run only): the push switches a user sets in Settings (global, per account, detail).
package cn.lormerel.stub.server;

import org.json.JSONObject;

import java.util.Map;

class SettingEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    SettingEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/push/config", r -> pushConfig(r, false, "msg", "mail"));
        routes.put("/push/detail", r -> pushConfig(r, false, "detail"));
        routes.put("/push/account_config", r -> pushConfig(r, true, "pc", "detail", "msg", "mail"));
    }

    /** Keeps the given 0/1 switches for the device's user, or for one of its mailboxes. */
    private Object pushConfig(Request r, boolean perMailbox, String... keys) throws Exception {
        BackendState.Device device = accounts.device(r);
        if (device == null) {
            return BackendServer.unauthorized();
        }
        String owner = device.userId;
        if (perMailbox) {
            BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
            if (mailbox == null) {
                return BackendServer.unauthorized();
            }
            owner = mailbox.email.toLowerCase();
        }
        JSONObject config = state.pushConfigs.computeIfAbsent(owner, key -> new JSONObject());
        synchronized (config) {
            for (String key : keys) {
                if (r.params.containsKey(key)) {
                    config.put(key, "1".equals(r.param(key)) ? 1 : 0);
                }
            }
        }
        return BackendServer.ok();
    }
}
