/*
 * Builds a Group model from a server JSON object whose group fields sit under "data". Scalar
 * fields are copied over, with integer flags turned into booleans (only 1 means true; absent means
 * false) and second timestamps scaled to milliseconds. Members and invitees are merged into one
 * GroupMember list, each with a uid hashed from its email. If the current account's entry has
 * "banned" set to 1, the group is marked as banned for the local account.
 */
package cn.lormerel.ares.chat.http.parser;

import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupJsonParser {

    /**
     * groupjson must hold a "data" object, because gjson is used below without a null check.
     */
    public static Group parserGroup(JSONObject groupjson, String curAccountEmail) {
        Group group = new Group();
        JSONObject gjson = groupjson.optJSONObject("data");   //解析外单的json 拿到内单的Json
        group.setGid(gjson.optString("gid"));
        group.setName(gjson.optString("name"));
        String avatar = gjson.optString("avatar");
        if ("null".equals(avatar)) {  //服务器返回的是"null"字符串，需要过虑
            avatar = "";
        }
        group.setAvatar(avatar);
        // Seconds times 1000 give milliseconds, e.g. 1500000000 becomes 1500000000000; a missing
        // field gives 0.
        group.setCreatetime(gjson.optLong("createtime") * 1000);
        group.setCreator(gjson.optString("creator"));
        group.setGroupBaned(gjson.optInt("banned", 0) == 1);
        group.setAdd(gjson.optInt("add", 0) == 1);
        group.setInternal(gjson.optInt("internal", 0) == 1);
        // rename is kept as the raw integer, unlike the flags above, which become booleans.
        group.setRename(gjson.optInt("rename"));

        // Notice and notice email are kept only when the field is present, not JSON null, and
        // non-empty.
        if (!gjson.isNull("notice") && !StringUtils.isEmpty(gjson.optString("notice"))) {
            group.setNoticeContent(gjson.optString("notice"));
        }
        if (!gjson.isNull("notice_email") && !StringUtils.isEmpty(gjson.optString("notice_email"))) {
            group.setNoticeEmail(gjson.optString("notice_email"));
        }
        if (gjson.isNull(gjson.optString("notice_ts")) && gjson.optLong("notice_ts") != 0) {
            group.setNoticeTime(gjson.optLong("notice_ts") * 1000);
        }

        // Without a "members" array, setMembers is never called and any "invite" entries are
        // skipped as well.
        JSONArray membersjson = gjson.optJSONArray("members");
        if (membersjson != null) {
            List<GroupMember> members = new ArrayList<>();
            for (int i = 0; i < membersjson.length(); i++) {
                JSONObject memberjson = membersjson.optJSONObject(i);
                GroupMember member = new GroupMember();
                String memberEmail = memberjson.optString("email");
                // The uid depends only on the email, so two entries with the same email get the
                // same uid and neither is dropped.
                member.setUid(Md5Utils.getMd5(memberEmail));
                member.setEmail(memberEmail);
                member.setBanned(memberjson.optInt("banned", 0) == 1);
                member.setInvite(false);
                // Only an "is_admin" value of exactly 1 marks an admin; a missing field gives 0.
                member.setAdmin(memberjson.optInt("is_admin") == 1);
                members.add(member);

                // The flag is only ever set to true here, never cleared, so one banned match is
                // enough.
                if (org.apache.commons.lang3.StringUtils.equals(curAccountEmail, memberEmail)) {
                    if (memberjson.optInt("banned", 0) == 1) {
                        group.setLocalAccountBaned(true);
                    }
                }
            }

            // Invitees are added to the same list with invite set to true; a missing "invite"
            // array adds none.
            JSONArray invitesjson = gjson.optJSONArray("invite");
            for (int i = 0; invitesjson != null && i < invitesjson.length(); i++) {
                JSONObject invitejson = invitesjson.optJSONObject(i);
                GroupMember member = new GroupMember();
                String memberEmail = invitejson.optString("email");
                member.setUid(Md5Utils.getMd5(memberEmail));
                member.setEmail(memberEmail);
                // Invitees get no banned or admin value here, so they keep GroupMember's defaults.
                member.setInvite(true);
                members.add(member);

                // An invited entry for the current account can also mark the group as banned for
                // the local account.
                if (org.apache.commons.lang3.StringUtils.equals(curAccountEmail, memberEmail)) {
                    if (invitejson.optInt("banned", 0) == 1) {
                        group.setLocalAccountBaned(true);
                    }
                }
            }
            group.setMembers(members);
        }
        return group;
    }
}
