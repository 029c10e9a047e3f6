// Replacement back end (test/run only): the state the product's own server keeps - devices, users and mailboxes, mail settings, workspaces, directory, groups, chats, notices, configs, objects.
package cn.lormerel.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendState {

    static class Device {
        String id;
        String password;
        String userId;
        String os;
        long time;
    }

    static class Mailbox {
        String email;
        String userId;
        int status;
        boolean disabled;
        final JSONObject profile = new JSONObject();
        final Map<String, Integer> permission = new LinkedHashMap<>();
    }

    static class Workspace {
        String password;
        String service;
        String url;
        String token;
    }

    static class Member {
        boolean banned;
        boolean admin;
    }

    static class Group {
        String gid;
        String name;
        String avatar = "";
        String creator;
        long createTime;
        final Map<String, Integer> flags = new HashMap<>();
        String notice = "";
        String noticeEmail = "";
        long noticeTime;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> invites = new LinkedHashMap<>();
    }

    static class Message {
        String mid;
        String sender;
        String peer;
        int chatType;
        long time;
        JSONObject envelope;
        boolean recalled;
    }

    static class Conversation {
        boolean top;
        long topTime;
        boolean deleted;
        long readTime;
    }

    static class Directory {
        String company = "";
        final List<JSONObject> departments = new ArrayList<>();
        final Map<String, JSONObject> users = new LinkedHashMap<>();
        final List<JSONObject> relations = new ArrayList<>();
    }

    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    final Map<String, JSONObject> mailSettings = new ConcurrentHashMap<>();
    final Map<String, Workspace> workspaces = new ConcurrentHashMap<>();
    final Map<String, Directory> directories = new ConcurrentHashMap<>();
    final Map<String, Map<String, List<JSONObject>>> personalContacts = new ConcurrentHashMap<>();
    final Map<String, String> asyncTasks = new ConcurrentHashMap<>();
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    final Map<String, List<JSONObject>> notices = new ConcurrentHashMap<>();
    final Map<String, JSONObject> histories = new ConcurrentHashMap<>();
    final Map<String, JSONObject> scripts = new ConcurrentHashMap<>();
    final Map<String, JSONObject> startPages = new ConcurrentHashMap<>();
    final Map<String, JSONObject> releases = new ConcurrentHashMap<>();
    final Map<String, Integer> points = new ConcurrentHashMap<>();
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    final List<JSONObject> invitations = new ArrayList<>();
    final List<JSONObject> logs = new ArrayList<>();
    final List<JSONObject> sms = new ArrayList<>();

    // ---- set-up by runs and tests: what the real server would have been told by its operators ----

    /** Mail server settings handed out for every address of the domain. */
    public void putMailSetting(String domain, String type, String imapHost, int imapPort, int imapSsl,
                               String smtpHost, int smtpPort, int smtpSsl) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("type", type);
            setting.put("imap", new JSONObject().put("host", imapHost).put("port", imapPort).put("ssl", imapSsl));
            setting.put("smtp", new JSONObject().put("host", smtpHost).put("port", smtpPort).put("ssl", smtpSsl));
            mailSettings.put(domain.toLowerCase(), setting);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mailbox the user bound earlier (what /user/add_mail leaves behind), checked and enabled. */
    public void bindMailbox(String userId, String email) {
        Mailbox mailbox = mailbox(email);
        mailbox.userId = userId;
        mailbox.status = 1;
    }

    /** A client of the mailbox's user on another machine ("windows", "ios", "android"), logged in now. */
    public void logInClient(String email, String os) {
        Device device = addDevice(UUID.randomUUID().toString(), mailbox(email).userId);
        device.os = os;
        device.time = now();
    }

    /** A device of the user, under an id of its own. */
    Device addDevice(String password, String userId) {
        Device device = new Device();
        device.id = UUID.randomUUID().toString().replace("-", "");
        device.password = password;
        device.userId = userId;
        devices.put(device.id, device);
        return device;
    }

    /** A workspace login (eis, oa, crm or desktop service) for an address. */
    public void putWorkspace(String email, String password, String service, String url) {
        Workspace workspace = new Workspace();
        workspace.password = password;
        workspace.service = service;
        workspace.url = url;
        workspaces.put(email.toLowerCase(), workspace);
    }

    /** One permission flag (notice, group, image, send, external, file, login) for an address. */
    public void setPermission(String email, String key, int value) {
        mailbox(email).permission.put(key, value);
    }

    public void setCompany(String domain, String company) {
        directory(domain).company = company;
    }

    public void addDepartment(String domain, String id, String name, String parentId, int sort) {
        try {
            directory(domain).departments.add(new JSONObject().put("i", id).put("n", name).put("p", parentId).put("s", sort));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addDirectoryUser(String domain, String departmentId, String email, String name, boolean leader, String... phones) {
        try {
            Directory directory = directory(domain);
            JSONArray mobile = new JSONArray();
            for (String phone : phones) {
                mobile.put(phone);
            }
            directory.users.put(email.toLowerCase(), new JSONObject().put("e", email).put("n", name).put("mp", mobile));
            directory.relations.add(new JSONObject().put("b", departmentId).put("u", email).put("l", leader ? "1" : "0"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addPersonalContact(String owner, String groupName, String name, String email, String company) {
        try {
            Map<String, List<JSONObject>> byGroup = personalContacts.get(owner.toLowerCase());
            if (byGroup == null) {
                byGroup = new LinkedHashMap<>();
                personalContacts.put(owner.toLowerCase(), byGroup);
            }
            List<JSONObject> users = byGroup.get(groupName);
            if (users == null) {
                users = new ArrayList<>();
                byGroup.put(groupName, users);
            }
            users.add(new JSONObject().put("name", name).put("email", email).put("company", company));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addNotice(String email, String sender, String subject, String content) {
        try {
            List<JSONObject> list = noticesOf(email);
            list.add(new JSONObject().put("_id", UUID.randomUUID().toString()).put("sender", sender)
                    .put("subject", subject).put("content", content).put("ts", System.currentTimeMillis()).put("unread", 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A named client config as the config endpoint hands it out ("android_switch", "lormerel_mk", ...). */
    public void putScript(String name, JSONObject data) {
        scripts.put(name, data);
    }

    public void putStartPage(String os, JSONObject page) {
        startPages.put(os, page);
    }

    /**
     * The release offered to a channel (version, forced, url, type, md5, update; its version code
     * under "code", offered to older clients); "gray" is the gray release for the comma-separated
     * mailboxes under "mails".
     */
    public void putRelease(String channel, JSONObject release) {
        releases.put(channel, release);
    }

    /** A chat message that went through the broker (the MQTT side calls this). */
    public synchronized void recordMessage(String sender, String peer, int chatType, JSONObject envelope) {
        Message message = new Message();
        message.mid = envelope.optString("mid", UUID.randomUUID().toString());
        message.sender = sender;
        message.peer = peer;
        message.chatType = chatType;
        message.time = envelope.optLong("ts", System.currentTimeMillis());
        message.envelope = envelope;
        messages.add(message);
    }

    // ---- helpers ----

    Mailbox mailbox(String email) {
        String key = email.toLowerCase();
        Mailbox mailbox = mailboxes.get(key);
        if (mailbox == null) {
            mailbox = new Mailbox();
            mailbox.email = email;
            for (String flag : new String[]{"notice", "group", "image", "send", "external", "file", "login"}) {
                mailbox.permission.put(flag, 1);
            }
            mailboxes.put(key, mailbox);
        }
        return mailbox;
    }

    Directory directory(String domain) {
        Directory directory = directories.get(domain.toLowerCase());
        if (directory == null) {
            directory = new Directory();
            directories.put(domain.toLowerCase(), directory);
        }
        return directory;
    }

    List<JSONObject> noticesOf(String email) {
        List<JSONObject> list = notices.get(email.toLowerCase());
        if (list == null) {
            list = new ArrayList<>();
            notices.put(email.toLowerCase(), list);
        }
        return list;
    }

    Conversation conversation(String email, String peer) {
        String key = email.toLowerCase() + "|" + peer;
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation();
            conversations.put(key, conversation);
        }
        return conversation;
    }

    static String domain(String email) {
        int at = email.indexOf('@');
        return at < 0 ? "" : email.substring(at + 1).toLowerCase();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Set<String> list(String commaSeparated) {
        Set<String> items = new LinkedHashSet<>();
        for (String item : commaSeparated.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    // ---- read by the sign-in and settings job tests ----

    /** How many login reports (/app/report) have come in. */
    public int reportCount() {
        synchronized (reports) {
            return reports.size();
        }
    }

    /** Whether the address is bound to a user (what /user/add_mail does and /user/del_mail undoes). */
    public boolean isBound(String email) {
        Mailbox mailbox = mailboxes.get(email.toLowerCase());
        return mailbox != null && mailbox.userId != null;
    }

    /** The name the address's profile carries ("" when none was set). */
    public String profileName(String email) {
        Mailbox mailbox = mailboxes.get(email.toLowerCase());
        return mailbox == null ? "" : mailbox.profile.optString("name");
    }

    // ---- contacts helper (jobs end to end): files the object storage serves for download

    /** A file served at /{key} ("bucket/name"), as an upload left it. */
    public void putObject(String key, byte[] data) {
        objects.put(key, data);
    }

    /** Push tokens registered by devices, "type:token" per device id. */
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public Map<String, String> pushTokens() {
        return pushTokens;
    }

    /** The log lines the app sent to the log host. */
    public List<JSONObject> appLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** Push switches kept by /push/config and /push/detail (per user id) and /push/account_config (per address). */
    final Map<String, JSONObject> pushConfigs = new ConcurrentHashMap<>();

    /** The user's global push switch ("msg", "mail" or "detail"): 1 on, 0 off, -1 never sent. */
    public int pushSwitch(String userId, String key) {
        JSONObject config = pushConfigs.get(userId);
        return config == null ? -1 : config.optInt(key, -1);
    }

    // Mail writing: the SMS notices and invitations asked of the server, in order.
    public List<JSONObject> smsSent() {
        synchronized (sms) {
            return new ArrayList<>(sms);
        }
    }

    public List<JSONObject> invitationsSent() {
        synchronized (invitations) {
            return new ArrayList<>(invitations);
        }
    }

    // ---- chat settings and notices of the chat screens (ChatSettingEndpoints) ----

    final Map<String, Set<String>> ignoredChats = new ConcurrentHashMap<>();

    /** The chats whose pushes the mailbox turned off. */
    public Set<String> ignoredChats(String email) {
        return ignoredChats.getOrDefault(email.toLowerCase(), new LinkedHashSet<>());
    }

    /** A push switch of one account ("pc", "detail", "msg", "mail"), as the app last set it; null before. */
    public String pushConfig(String email, String key) {
        JSONObject config = pushConfigs.get(email.toLowerCase());
        return config == null || !config.has(key) ? null : String.valueOf(config.optInt(key));
    }

    /** A group's notice, as its owner or an admin posted it. */
    public void setGroupNotice(String gid, String email, String notice) {
        Group group = groups.get(gid);
        group.notice = notice;
        group.noticeEmail = email;
        group.noticeTime = now();
    }

    // ---- the translation stand-in (TranslateEndpoints) ----

    final Map<String, String> glossary = new ConcurrentHashMap<>();
    final List<JSONArray> translationRequests = new CopyOnWriteArrayList<>();

    /** What the translation stand-in answers for the text in the language ("zh-CN", ...). */
    public void putTranslation(String language, String text, String translation) {
        glossary.put(language + ":" + text, translation);
    }

    /** The lists of texts the app asked to have translated, one per request. */
    public List<JSONArray> translationRequests() {
        return translationRequests;
    }

    // ---- chat media: what the object storage holds and what the broker passed to one peer

    /** The object stored at "bucket/name", or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    /** The envelopes of the chat messages sent to the peer through the broker, in order. */
    public synchronized List<JSONObject> messagesTo(String peer) {
        List<JSONObject> envelopes = new ArrayList<>();
        for (Message message : messages) {
            if (message.peer.equalsIgnoreCase(peer)) {
                envelopes.add(message.envelope);
            }
        }
        return envelopes;
    }
}
