// Replacement back end (test/run only): a plain stand-in for the machine translation behind /app/translate2; it knows only the phrases put in its glossary and gives any other text back as it came.
package cn.lormerel.stub.server;

import org.json.JSONArray;

import java.util.Map;

/** Every call carries d/p of a registered device. */
class TranslateEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    TranslateEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/app/translate2", this::translateList);
    }

    /** "list" is a JSON array of texts; "text" answers one translation each, in the same order. */
    private Object translateList(Request r) throws Exception {
        if (accounts.device(r) == null) {
            return BackendServer.unauthorized();
        }
        JSONArray texts = new JSONArray(r.param("list"));
        JSONArray translated = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            String text = texts.getString(i);
            translated.put(state.glossary.getOrDefault(r.param("to_lang") + ":" + text, text));
        }
        state.translationRequests.add(texts);
        return BackendServer.ok().put("text", translated);
    }
}
