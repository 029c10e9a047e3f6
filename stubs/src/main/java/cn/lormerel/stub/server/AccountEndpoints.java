// Replacement back end (test/run only): device auth, mailboxes, mail settings, profiles, permissions, workspace login, points, app config, upgrade and logs.
package cn.lormerel.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

class AccountEndpoints {

    private final BackendState state;

    AccountEndpoints(BackendState state) {
        this.state = state;
    }

    void register(Map<String, BackendServer.Endpoint> routes) {
        routes.put("/user/auth", this::auth);
        routes.put("/user/emails", r -> emails(r));
        routes.put("/user/add_mail", this::addMail);
        routes.put("/user/del_mail", r -> delMail(r, r.param("de")));
        routes.put("/user/disable_email", this::disableMail);
        routes.put("/mail/mailsetting", this::mailSetting);
        routes.put("/mail/validate", this::validate);
        routes.put("/user/resend_auth", this::validate);
        routes.put("/user/get_mail_state", this::mailState);
        routes.put("/user/get_mails_state", r -> emails(r));
        routes.put("/app/report", r -> record(state.reports, r));
        routes.put("/user/send_sms", r -> record(state.sms, r));
        routes.put("/user/new_invite", r -> record(state.invitations, r));
        routes.put("/chat/invite", r -> record(state.invitations, r));
        routes.put("/app/sys_time", r -> BackendServer.ok().put("time", System.currentTimeMillis() / 1000.0));
        routes.put("/user/get_user", this::getUser);
        routes.put("/user/new_get_user", this::newGetUser);
        routes.put("/user/set_profile", this::setProfile);
        routes.put("/user/set_avatar", this::setProfile);
        routes.put("/home/my_points", this::points);
        routes.put("/user/permission", this::userPermission);
        routes.put("/open/verify_eis", this::verifyWorkspace);
        routes.put("/app/startup", this::startPage);
        routes.put("/app/scripts", this::script);
        routes.put("/app/android", this::release);
        routes.put("/app/agrayupdate", this::grayRelease);
        routes.put("/admin/app_log", r -> record(state.logs, r));
    }

    /** The device that sent d/p, or null when they do not match a registered device. */
    BackendState.Device device(Request r) {
        BackendState.Device device = state.devices.get(r.param("d"));
        return device != null && device.password.equals(r.param("p")) ? device : null;
    }

    /** The mailbox "e" when it belongs to the user of the calling device, else null. */
    BackendState.Mailbox ownMailbox(Request r, String email) {
        BackendState.Device device = device(r);
        BackendState.Mailbox mailbox = state.mailboxes.get(email.toLowerCase());
        return device != null && mailbox != null && device.userId.equals(mailbox.userId) ? mailbox : null;
    }

    private Object auth(Request r) throws Exception {
        String password = r.param("p");
        BackendState.Device device = state.devices.get(r.param("d"));
        if (device != null && !device.password.equals(password)) {
            return BackendServer.fail(1002, "device password does not match");
        }
        if (device == null) {
            device = state.addDevice(password, UUID.randomUUID().toString().replace("-", ""));
        }
        device.os = r.param("os");
        device.time = BackendState.now();
        return BackendServer.ok().put("user", new JSONObject().put("_id", device.userId).put("device_id", device.id));
    }

    private Object emails(Request r) throws Exception {
        BackendState.Device device = device(r);
        if (device == null) {
            return BackendServer.unauthorized();
        }
        JSONArray emails = new JSONArray();
        for (BackendState.Mailbox mailbox : state.mailboxes.values()) {
            if (device.userId.equals(mailbox.userId)) {
                emails.put(new JSONObject().put("email", mailbox.email).put("status", mailbox.disabled ? 0 : mailbox.status));
            }
        }
        return BackendServer.ok().put("emails", emails);
    }

    private Object mailState(Request r) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        return BackendServer.ok().put("status", mailbox.disabled ? 0 : mailbox.status);
    }

    private Object addMail(Request r) throws Exception {
        BackendState.Device device = device(r);
        String email = r.param("ae");
        if (device == null) {
            return BackendServer.unauthorized();
        }
        if (email.indexOf('@') < 0) {
            return BackendServer.fail(1005, "invalid address");
        }
        BackendState.Mailbox mailbox = state.mailbox(email);
        boolean isNew = mailbox.userId == null;
        mailbox.userId = device.userId;
        mailbox.disabled = false;
        // Only a real password is checked against the mail server; a token or a stand-in password is not.
        boolean realPassword = !"1".equals(r.param("fk")) && r.param("auth_code").isEmpty();
        mailbox.status = realPassword && verifyMailbox(email, r.param("ap")) ? 1 : 0;
        return BackendServer.ok().put("status", mailbox.status).put("is_new", isNew ? 1 : 0);
    }

    private Object delMail(Request r, String email) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, email);
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        mailbox.userId = null;
        return BackendServer.ok();
    }

    private Object disableMail(Request r) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        mailbox.disabled = true;
        return BackendServer.ok();
    }

    private Object validate(Request r) throws Exception {
        String email = r.params.containsKey("email") ? r.param("email") : r.param("e");
        BackendState.Mailbox mailbox = ownMailbox(r, email);
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        if (r.params.containsKey("pwd") || r.params.containsKey("ap")) {
            mailbox.status = verifyMailbox(email, r.params.containsKey("pwd") ? r.param("pwd") : r.param("ap")) ? 1 : 0;
        }
        return BackendServer.ok().put("status", mailbox.status);
    }

    private Object mailSetting(Request r) throws Exception {
        if (device(r) == null) {
            return BackendServer.unauthorized();
        }
        JSONObject setting = state.mailSettings.get(BackendState.domain(r.param("email")));
        if (setting == null) {
            return BackendServer.fail(1006, "no mail setting for this domain");
        }
        return new JSONObject(setting.toString()).put("result", 1);
    }

    /** Logs in to the domain's IMAP server as the real server does when a mailbox is bound. */
    boolean verifyMailbox(String email, String password) {
        JSONObject setting = state.mailSettings.get(BackendState.domain(email));
        if (setting == null || password.isEmpty()) {
            return false;
        }
        JSONObject imap = setting.optJSONObject("imap");
        try (Socket socket = imap.optInt("ssl") == 0 ? new Socket() : SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress(imap.optString("host"), imap.optInt("port")), 5000);
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            in.readLine();
            out.write(("a1 LOGIN " + quote(email) + " " + quote(password) + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("a1 ")) {
                    out.write("a2 LOGOUT\r\n".getBytes(StandardCharsets.UTF_8));
                    return line.startsWith("a1 OK");
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private Object record(java.util.List<JSONObject> into, Request r) throws Exception {
        JSONObject entry = new JSONObject();
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!"p".equals(param.getKey())) {
                entry.put(param.getKey(), param.getValue());
            }
        }
        entry.put("path", r.path);
        synchronized (into) {
            into.add(entry);
        }
        return BackendServer.ok();
    }

    /** The user's name and avatar, and the devices (clients) its user has registered. */
    private Object getUser(Request r) throws Exception {
        String email = r.params.containsKey("email") ? r.param("email") : r.param("e");
        BackendState.Mailbox mailbox = state.mailboxes.get(email.toLowerCase());
        if (device(r) == null) {
            return BackendServer.unauthorized();
        }
        if (mailbox == null || mailbox.userId == null) {
            return BackendServer.fail(1007, "not a user");
        }
        JSONArray clients = new JSONArray();
        for (BackendState.Device device : state.devices.values()) {
            int type = CLIENT_TYPES.indexOf(device.os);
            if (mailbox.userId.equals(device.userId) && type >= 0) {
                clients.put(new JSONObject().put("type", type).put("mid", device.id)
                        .put("cid", device.id).put("ts", device.time));
            }
        }
        return BackendServer.ok().put("email", mailbox.email).put("name", mailbox.profile.optString("name"))
                .put("checksum", mailbox.profile.optString("checksum")).put("data", clients);
    }

    /** Client types in the order the app numbers them (windows, ios, android). */
    private static final java.util.List<String> CLIENT_TYPES = java.util.Arrays.asList("windows", "ios", "android");

    /**
     * The profile of "user" (directory entry and own profile), as the contact sync and the chat's
     * online check both ask it; an app user's reply also says which kinds of client it has
     * registered (0 online, 1 offline). An address that neither uses the app nor is in a directory
     * is not a user (2002).
     */
    private Object newGetUser(Request r) throws Exception {
        if (device(r) == null) {
            return BackendServer.unauthorized();
        }
        String email = r.param("user");
        BackendState.Mailbox mailbox = state.mailboxes.get(email.toLowerCase());
        JSONObject entry = state.directory(BackendState.domain(email)).users.get(email.toLowerCase());
        if ((mailbox == null || mailbox.userId == null) && entry == null) {
            return BackendServer.fail(2002, "not a user").put("email", email);
        }
        JSONObject reply = BackendServer.ok().put("email", email);
        if (entry != null) {
            reply.put("name", entry.optString("n")).put("real_name", entry.optString("n"))
                    .put("com", state.directory(BackendState.domain(email)).company);
            JSONArray phones = entry.optJSONArray("mp");
            reply.put("tel", phones != null && phones.length() > 0 ? phones.optString(0) : "");
        }
        if (mailbox != null) {
            for (Iterator<String> keys = mailbox.profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, mailbox.profile.opt(key));
            }
        }
        if (mailbox != null && mailbox.userId != null) {
            String[][] kinds = {{"android", "and"}, {"ios", "ios"}, {"windows", "pc"}, {"mac", "mac"}};
            for (String[] kind : kinds) {
                int state = 1;
                for (BackendState.Device device : this.state.devices.values()) {
                    state = mailbox.userId.equals(device.userId) && kind[0].equals(device.os) ? 0 : state;
                }
                reply.put(kind[1], state);
            }
            reply.put("pc_online", reply.getInt("pc") == 0 ? 1 : 0);
        }
        return reply;
    }

    private Object setProfile(Request r) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        String[][] fields = {{"na", "name"}, {"co", "com"}, {"de", "dep"}, {"ti", "title"}};
        for (String[] field : fields) {
            if (r.params.containsKey(field[0])) {
                mailbox.profile.put(field[1], r.param(field[0]));
            }
        }
        byte[] avatar = r.files.get("av");
        if (avatar != null) {
            String key = "avatar/" + BackendState.md5(avatar);
            state.objects.put("mailchatoss/" + key, avatar);
            mailbox.profile.put("checksum", key);
        } else if (r.params.containsKey("av")) {
            if (!state.objects.containsKey("mailchatoss/" + r.param("av"))) {
                return BackendServer.fail(1008, "no such object");
            }
            mailbox.profile.put("checksum", r.param("av"));
        }
        return BackendServer.ok().put("name", mailbox.profile.optString("name")).put("checksum", mailbox.profile.optString("checksum"));
    }

    private Object points(Request r) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        Integer integral = state.points.get(mailbox.email.toLowerCase());
        int invites = 0;
        synchronized (state.invitations) {
            for (JSONObject invitation : state.invitations) {
                if (mailbox.email.equalsIgnoreCase(invitation.optString("e"))) {
                    invites += BackendState.list(invitation.optString("invites") + "," + invitation.optString("m")).size();
                }
            }
        }
        int total = integral == null ? 0 : integral;
        return BackendServer.ok().put("integral", total).put("invites", invites).put("history", total)
                .put("by", state.directory(BackendState.domain(mailbox.email)).company);
    }

    /** Gson-read replies (BaseInfo) count code 1 as success. */
    private Object userPermission(Request r) throws Exception {
        BackendState.Mailbox mailbox = ownMailbox(r, r.param("e"));
        if (mailbox == null) {
            return BackendServer.unauthorized();
        }
        return BackendServer.ok().put("code", 1).put("data", permission(mailbox.email));
    }

    JSONObject permission(String email) throws Exception {
        JSONObject permission = new JSONObject();
        for (Map.Entry<String, Integer> flag : state.mailbox(email).permission.entrySet()) {
            permission.put(flag.getKey(), flag.getValue());
        }
        return permission;
    }

    private Object verifyWorkspace(Request r) throws Exception {
        String email = r.param("a");
        BackendState.Workspace workspace = state.workspaces.get(email.toLowerCase());
        if (workspace == null) {
            return BackendServer.fail(1003, "no workspace for this address");
        }
        if (!workspace.password.equals(r.param("p"))) {
            return BackendServer.fail(1004, "wrong password");
        }
        JSONObject permission = permission(email);
        if (permission.optInt("login") != 1) {
            return BackendServer.fail(9014, "login forbidden").put("permission", permission);
        }
        workspace.token = UUID.randomUUID().toString();
        JSONObject services = new JSONObject().put(workspace.service, new JSONObject().put("name", workspace.service)
                .put("url", workspace.url).put("token", workspace.token).put("expire", 7200));
        BackendState.Mailbox mailbox = state.mailboxes.get(email.toLowerCase());
        if (mailbox != null && mailbox.userId != null) {
            services.put("mail", new JSONObject().put("name", "mail").put("email", email));
        }
        JSONObject data = new JSONObject().put("domain", BackendState.domain(email)).put("services", services);
        return BackendServer.ok().put("ts", BackendState.now()).put("data", data).put("permission", permission);
    }

    private Object startPage(Request r) throws Exception {
        JSONObject page = state.startPages.get(r.param("os"));
        return BackendServer.ok().put("data", page == null ? JSONObject.NULL : page);
    }

    private Object script(Request r) throws Exception {
        JSONObject data = state.scripts.get(r.param("n"));
        if (data == null) {
            return BackendServer.fail(1009, "no such config");
        }
        return BackendServer.ok().put("data", data);
    }

    private Object release(Request r) throws Exception {
        JSONObject release = state.releases.get(r.param("c"));
        if (release == null || release.optInt("code") <= parseInt(r.param("v"))) {
            return BackendServer.fail(1010, "no newer release");
        }
        return BackendServer.ok().put("data", release);
    }

    private Object grayRelease(Request r) throws Exception {
        JSONObject release = state.releases.get("gray");
        boolean listed = false;
        for (String mail : BackendState.list(r.param("mails"))) {
            listed |= release != null && BackendState.list(release.optString("mails")).contains(mail);
        }
        if (!listed) {
            return BackendServer.fail(1010, "no gray release");
        }
        return BackendServer.ok().put("data", new JSONObject().put("properties", release));
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
