// Replacement back end (test/run only): per-conversation push settings of the chat screens (the per-account ones are SettingEndpoints').
package cn.lormerel.stub.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Every call carries d/p and the account "e". */
class ChatSettingEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    ChatSettingEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/push/ignore", this::ignore);
    }

    /** "chat" names the conversation; "ignore" 1 stops its pushes, 0 lets them through again. */
    private Object ignore(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        Set<String> ignored = state.ignoredChats.computeIfAbsent(mailbox.email.toLowerCase(), k -> ConcurrentHashMap.newKeySet());
        if ("1".equals(r.param("ignore"))) {
            ignored.add(r.param("chat"));
        } else {
            ignored.remove(r.param("chat"));
        }
        return BackendServer.ok();
    }
}
