// Replacement back end (test/run only): contact lookups, the enterprise directory (zlib JSON) and personal contact sync tasks.
package cn.lormerel.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

class ContactEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    ContactEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/user/contacts", this::contacts);
        routes.put("/user/eis_async", this::directory);
        routes.put("/user/personal_contact_async", this::personalContactTask);
        routes.put("/app/check_async", this::checkTask);
        routes.put("/mail/check", this::check);
    }

    private Object contacts(Request r) throws Exception {
        if (accounts.device(r) == null) {
            return BackendServer.unauthorized();
        }
        JSONArray asked = new JSONObject(r.param("data")).optJSONArray("data");
        JSONArray found = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String email = asked.optJSONObject(i).optString("e");
            BackendState.Mailbox mailbox = state.mailboxes.get(email.toLowerCase());
            if (mailbox != null && mailbox.userId != null) {
                found.put(new JSONObject().put("email", email).put("name", mailbox.profile.optString("name"))
                        .put("checksum", mailbox.profile.optString("checksum")));
            }
        }
        return BackendServer.ok().put("data", found);
    }

    /** The caller's domain directory, with member and sub-department counts, use and avatar worked out now. */
    private Object directory(Request r) throws Exception {
        JSONObject reply;
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        BackendState.Directory directory = state.directories.get(BackendState.domain(r.param("e")));
        if (mailbox == null) {
            reply = BackendServer.unauthorized();
        } else if (directory == null) {
            reply = BackendServer.fail(1011, "no directory for this domain");
        } else {
            JSONArray departments = new JSONArray();
            for (JSONObject department : directory.departments) {
                String id = department.optString("i");
                int members = 0;
                int children = 0;
                for (JSONObject relation : directory.relations) {
                    members += id.equals(relation.optString("b")) ? 1 : 0;
                }
                for (JSONObject other : directory.departments) {
                    children += id.equals(other.optString("p")) ? 1 : 0;
                }
                departments.put(new JSONObject(department.toString()).put("cnt", members).put("sub", children));
            }
            JSONArray users = new JSONArray();
            for (JSONObject user : directory.users.values()) {
                BackendState.Mailbox member = state.mailboxes.get(user.optString("e").toLowerCase());
                boolean used = member != null && member.userId != null;
                users.put(new JSONObject(user.toString()).put("s", used ? "1" : "0")
                        .put("a", used ? member.profile.optString("checksum") : ""));
            }
            reply = BackendServer.ok().put("name", directory.company).put("deps", departments).put("users", users)
                    .put("rels", new JSONArray(directory.relations.toString()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream zlib = new DeflaterOutputStream(bytes);
        zlib.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        zlib.close();
        return bytes.toByteArray();
    }

    private Object personalContactTask(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        String taskId = UUID.randomUUID().toString();
        state.asyncTasks.put(taskId, mailbox.email.toLowerCase());
        return BackendServer.ok().put("tid", taskId);
    }

    private Object checkTask(Request r) throws Exception {
        String owner = state.asyncTasks.get(r.param("id"));
        if (owner == null) {
            return BackendServer.fail(1012, "no such task");
        }
        JSONArray groups = new JSONArray();
        Map<String, List<JSONObject>> byGroup = state.personalContacts.get(owner);
        if (byGroup != null) {
            for (Map.Entry<String, List<JSONObject>> group : byGroup.entrySet()) {
                groups.put(new JSONObject().put("id", BackendState.md5(group.getKey().getBytes(StandardCharsets.UTF_8)))
                        .put("name", group.getKey()).put("count", group.getValue().size())
                        .put("users", new JSONArray(group.getValue().toString())));
            }
        }
        return BackendServer.ok().put("code", 1).put("data", new JSONObject().put("result", 1).put("data", groups));
    }

    private Object check(Request r) throws Exception {
        if (accounts.device(r) == null) {
            return BackendServer.unauthorized();
        }
        return BackendServer.ok().put("exist", state.mailSettings.containsKey(BackendState.domain(r.param("email"))) ? 1 : 0);
    }
}
