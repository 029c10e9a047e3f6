// Replacement back end (test/run only): chat groups and members, conversations, message history, recall, notices, shared histories and uploads.
package cn.lormerel.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every call carries d/p and the account "e"; groups are named by "gid", member lists are
 * comma-separated ("members", "admins", "ban", "unban"), conversations by "peer_id" and
 * "chat_type" (0 single, 1 group).
 */
class ChatEndpoints {

    private final BackendState state;
    private final AccountEndpoints accounts;

    ChatEndpoints(BackendState state, AccountEndpoints accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    interface GroupChange {
        Object apply(BackendState.Group group, String email, Request r) throws Exception;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/chat/create_group", this::createGroup);
        routes.put("/chat/groups", this::groups);
        routes.put("/user/invitations", this::invitations);
        routes.put("/chat/group", group(false, (g, e, r) -> BackendServer.ok().put("data", json(g))));
        routes.put("/chat/join_group", group(false, (g, e, r) -> {
            // A member named when the group was created joins on the creator's invitation too.
            if (g.invites.remove(e.toLowerCase()) == null && !g.flags.containsKey("add") && !g.members.containsKey(e.toLowerCase())) {
                return BackendServer.fail(1013, "not invited");
            }
            g.members.putIfAbsent(e.toLowerCase(), new BackendState.Member());
            return BackendServer.ok().put("data", json(g));
        }));
        routes.put("/chat/add_member", group(false, (g, e, r) -> {
            for (String member : BackendState.list(r.param("members"))) {
                if (!g.members.containsKey(member.toLowerCase())) {
                    g.invites.put(member.toLowerCase(), e);
                }
            }
            return BackendServer.ok().put("data", json(g));
        }));
        routes.put("/chat/remove_member", group(true, (g, e, r) -> {
            for (String member : BackendState.list(r.param("members"))) {
                g.members.remove(member.toLowerCase());
                g.invites.remove(member.toLowerCase());
            }
            return BackendServer.ok();
        }));
        routes.put("/chat/leave_group", group(false, (g, e, r) -> {
            g.members.remove(e.toLowerCase());
            if (g.creator.equalsIgnoreCase(e) && !g.members.isEmpty()) {
                g.creator = g.members.keySet().iterator().next();
            }
            return BackendServer.ok();
        }));
        routes.put("/chat/delete_group", group(true, (g, e, r) -> {
            state.groups.remove(g.gid);
            return BackendServer.ok();
        }));
        routes.put("/chat/rename_group", group(false, (g, e, r) -> {
            g.name = r.param("name");
            g.flags.put("rename", 1);
            // The reply names the group as it is now called.
            return BackendServer.ok().put("name", g.name);
        }));
        routes.put("/chat/transfer_group", group(true, (g, e, r) -> {
            if (!g.members.containsKey(r.param("to").toLowerCase())) {
                return BackendServer.fail(1014, "not a member");
            }
            g.creator = r.param("to");
            return BackendServer.ok();
        }));
        routes.put("/chat/update_admin", group(true, (g, e, r) -> {
            for (Map.Entry<String, BackendState.Member> member : g.members.entrySet()) {
                member.getValue().admin = BackendState.list(r.param("admins").toLowerCase()).contains(member.getKey());
            }
            return BackendServer.ok();
        }));
        routes.put("/chat/group_ban", group(true, (g, e, r) -> {
            g.flags.put("banned", "1".equals(r.param("ban")) ? 1 : 0);
            return BackendServer.ok();
        }));
        routes.put("/chat/group_banned_list", group(true, (g, e, r) -> {
            JSONArray banned = new JSONArray();
            for (Map.Entry<String, BackendState.Member> member : g.members.entrySet()) {
                if (BackendState.list(r.param("ban").toLowerCase()).contains(member.getKey())) {
                    member.getValue().banned = true;
                } else if (BackendState.list(r.param("unban").toLowerCase()).contains(member.getKey())) {
                    member.getValue().banned = false;
                }
                if (member.getValue().banned) {
                    banned.put(member.getKey());
                }
            }
            return BackendServer.ok().put("data", banned);
        }));
        routes.put("/chat/group_setting", group(true, (g, e, r) -> {
            g.flags.put(r.param("opt"), "1".equals(r.param("value")) ? 1 : 0);
            return BackendServer.ok();
        }));
        routes.put("/chat/new_get_chats", this::conversations);
        routes.put("/chat/set_top", r -> conversationChange(r, true));
        routes.put("/chat/delete_chat", r -> conversationChange(r, false));
        routes.put("/chat/get_message", this::message);
        routes.put("/chat/fetch_chat_log", this::history);
        routes.put("/chat/chat_recall", this::recall);
        routes.put("/chat/get_notice", this::notices);
        routes.put("/chat/read_notice", this::readNotice);
        routes.put("/chat/unread_notice", this::unreadNotices);
        routes.put("/chat/create_history", this::createSharedHistory);
        routes.put("/chat/get_history", this::sharedHistory);
        routes.put("/chat/upload", this::upload);
    }

    private BackendServer.Endpoint group(boolean managerOnly, GroupChange change) {
        return r -> {
            BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
            BackendState.Group group = state.groups.get(r.param("gid"));
            if (mailbox == null) {
                return BackendServer.unauthorized();
            }
            if (group == null) {
                return BackendServer.fail(1015, "no such group");
            }
            String email = mailbox.email.toLowerCase();
            BackendState.Member member = group.members.get(email);
            boolean manager = group.creator.equalsIgnoreCase(email) || (member != null && member.admin);
            if (managerOnly && !manager) {
                return BackendServer.fail(1016, "not the group's owner or admin");
            }
            synchronized (group) {
                return change.apply(group, email, r);
            }
        };
    }

    private Object createGroup(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        BackendState.Group group = new BackendState.Group();
        group.gid = UUID.randomUUID().toString().replace("-", "");
        group.name = r.param("name");
        group.creator = mailbox.email.toLowerCase();
        group.createTime = BackendState.now();
        group.members.put(group.creator, new BackendState.Member());
        for (String member : BackendState.list(r.param("members"))) {
            group.members.put(member.toLowerCase(), new BackendState.Member());
        }
        state.groups.put(group.gid, group);
        return BackendServer.ok().put("data", json(group));
    }

    private Object groups(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        JSONArray list = new JSONArray();
        for (BackendState.Group group : state.groups.values()) {
            if (group.members.containsKey(mailbox.email.toLowerCase())) {
                list.put(json(group));
            }
        }
        return BackendServer.ok().put("ts", BackendState.now()).put("data", list);
    }

    private Object invitations(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        JSONArray list = new JSONArray();
        for (BackendState.Group group : state.groups.values()) {
            String by = group.invites.get(mailbox.email.toLowerCase());
            if (by != null) {
                list.put(new JSONObject().put("gid", group.gid).put("by", by).put("ts", String.valueOf(group.createTime)));
            }
        }
        return BackendServer.ok().put("invitations", list);
    }

    private static JSONObject json(BackendState.Group group) throws Exception {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, BackendState.Member> member : group.members.entrySet()) {
            members.put(new JSONObject().put("email", member.getKey()).put("banned", member.getValue().banned ? 1 : 0)
                    .put("is_admin", member.getValue().admin ? 1 : 0));
        }
        JSONArray invites = new JSONArray();
        for (String invite : group.invites.keySet()) {
            invites.put(new JSONObject().put("email", invite));
        }
        JSONObject json = new JSONObject().put("gid", group.gid).put("name", group.name).put("avatar", group.avatar)
                .put("createtime", group.createTime).put("creator", group.creator).put("members", members).put("invite", invites)
                .put("notice", group.notice).put("notice_email", group.noticeEmail).put("notice_ts", group.noticeTime);
        for (Map.Entry<String, Integer> flag : group.flags.entrySet()) {
            json.put(flag.getKey(), flag.getValue());
        }
        return json;
    }

    /** Messages the account can see: sent or received one to one, or in a group it belongs to. */
    private List<BackendState.Message> visible(String email) {
        List<BackendState.Message> list = new ArrayList<>();
        synchronized (state) {
            for (BackendState.Message message : state.messages) {
                BackendState.Group group = state.groups.get(message.peer);
                boolean mine = message.chatType == 1 ? group != null && group.members.containsKey(email)
                        : message.sender.equalsIgnoreCase(email) || message.peer.equalsIgnoreCase(email);
                if (mine) {
                    list.add(message);
                }
            }
        }
        return list;
    }

    private static String peerOf(BackendState.Message message, String email) {
        return message.chatType == 0 && message.peer.equalsIgnoreCase(email) ? message.sender : message.peer;
    }

    private Object conversations(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        String email = mailbox.email.toLowerCase();
        Map<String, JSONObject> byPeer = new java.util.LinkedHashMap<>();
        long maxTime = 0;
        for (BackendState.Message message : visible(email)) {
            String peer = peerOf(message, email);
            BackendState.Conversation conversation = state.conversation(email, peer);
            JSONObject json = byPeer.get(peer);
            int unread = json == null ? 0 : json.optInt("unread");
            if (!message.sender.equalsIgnoreCase(email) && message.time > conversation.readTime) {
                unread++;
            }
            JSONObject body = new JSONObject(message.envelope.optString("b", "{}"));
            JSONObject content = body.optJSONObject("p");
            byPeer.put(peer, new JSONObject().put("peer_id", peer).put("chat_type", message.chatType)
                    .put("last_message", message.recalled || content == null ? "" : content.optString("c")).put("last_type", body.optInt("t"))
                    .put("last_ts", message.time).put("last_sender", message.sender).put("unread", unread)
                    .put("deleted", conversation.deleted ? 1 : 0).put("top", conversation.top ? 1 : 0).put("top_ts", conversation.topTime));
            maxTime = Math.max(maxTime, message.time);
        }
        return BackendServer.ok().put("max_ts", maxTime).put("data", new JSONArray(byPeer.values()));
    }

    private Object conversationChange(Request r, boolean top) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        BackendState.Conversation conversation = state.conversation(mailbox.email, r.param("peer_id"));
        boolean on = "1".equals(r.param("op"));
        if (top) {
            conversation.top = on;
            conversation.topTime = on ? BackendState.now() : 0;
        } else {
            conversation.deleted = on;
        }
        return BackendServer.ok();
    }

    private Object message(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        for (BackendState.Message message : visible(mailbox.email.toLowerCase())) {
            if (message.mid.equals(r.param("mid"))) {
                return BackendServer.ok().put("data", message.envelope);
            }
        }
        return BackendServer.fail(1017, "no such message");
    }

    /** Messages with the peer older than "ts" (milliseconds, 0 for the newest), newest "count" of them, oldest first. */
    private Object history(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        String email = mailbox.email.toLowerCase();
        long before = r.param("ts").isEmpty() ? 0 : Long.parseLong(r.param("ts"));
        int count = r.param("count").isEmpty() ? 20 : Integer.parseInt(r.param("count"));
        List<BackendState.Message> matching = new ArrayList<>();
        for (BackendState.Message message : visible(email)) {
            if (peerOf(message, email).equalsIgnoreCase(r.param("peer_id")) && (before == 0 || message.time < before)) {
                matching.add(message);
            }
        }
        JSONArray data = new JSONArray();
        for (BackendState.Message message : matching.subList(Math.max(0, matching.size() - count), matching.size())) {
            data.put(message.envelope);
        }
        state.conversation(email, r.param("peer_id")).readTime = System.currentTimeMillis();
        return BackendServer.ok().put("data", data);
    }

    private Object recall(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        for (BackendState.Message message : visible(mailbox.email.toLowerCase())) {
            if (message.mid.equals(r.param("mid")) && message.sender.equalsIgnoreCase(mailbox.email)) {
                message.recalled = true;
                return BackendServer.ok();
            }
        }
        return BackendServer.fail(1017, "no such message of this sender");
    }

    private Object notices(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        // "skip" is the number of notices the app already shows; the page holds the rest.
        List<JSONObject> notices = state.noticesOf(mailbox.email);
        int skip = Math.min(r.param("skip").isEmpty() ? 0 : Integer.parseInt(r.param("skip")), notices.size());
        return BackendServer.ok().put("data", new JSONArray(notices.subList(skip, notices.size()).toString()));
    }

    private Object readNotice(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        for (JSONObject notice : state.noticesOf(mailbox.email)) {
            if (notice.optString("_id").equals(r.param("id"))) {
                notice.put("unread", 0);
                return BackendServer.ok();
            }
        }
        return BackendServer.fail(1018, "no such notice");
    }

    private Object unreadNotices(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        int unread = 0;
        for (JSONObject notice : state.noticesOf(mailbox.email)) {
            unread += notice.optInt("unread");
        }
        return BackendServer.ok().put("count", unread);
    }

    /** Shares the account's history with a peer: an id that reads it back until it expires; its key is the chat it comes from. */
    private Object createSharedHistory(Request r) throws Exception {
        BackendState.Mailbox mailbox = accounts.ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject history = new JSONObject().put("history_id", id).put("chat_key", r.param("peer_id"))
                .put("expire", BackendState.now() + 7 * 24 * 3600).put("e", mailbox.email).put("peer_id", r.param("peer_id"))
                .put("brief", r.param("brief")).put("mids", r.param("mids"));
        state.histories.put(id, history);
        return BackendServer.ok().put("history_id", id).put("chat_key", history.optString("chat_key"))
                .put("expire", history.optLong("expire"));
    }

    private Object sharedHistory(Request r) throws Exception {
        JSONObject history = state.histories.get(r.param("history_id"));
        if (history == null || history.optLong("expire") < BackendState.now()) {
            return BackendServer.fail(1019, "no such history");
        }
        String email = history.optString("e").toLowerCase();
        JSONArray messages = new JSONArray();
        // The shared history holds the chosen messages ("mids"), or all of the chat when none are named.
        Set<String> mids = BackendState.list(history.optString("mids"));
        for (BackendState.Message message : visible(email)) {
            if (peerOf(message, email).equalsIgnoreCase(history.optString("peer_id")) && (mids.isEmpty() || mids.contains(message.mid))) {
                messages.put(message.envelope);
            }
        }
        return BackendServer.ok().put("messages", messages);
    }

    private Object upload(Request r) throws Exception {
        if (accounts.device(r) == null) {
            return BackendServer.unauthorized();
        }
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            String checksum = BackendState.md5(file.getValue());
            String key = "chat/" + checksum;
            state.objects.put("mailchatoss/" + key, file.getValue());
            return BackendServer.ok().put("url", key).put("checksum", checksum).put("size", file.getValue().length)
                    .put("name", r.fileNames.get(file.getKey()));
        }
        return BackendServer.fail(1020, "no file");
    }
}
