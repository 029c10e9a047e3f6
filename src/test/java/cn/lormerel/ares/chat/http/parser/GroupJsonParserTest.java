package cn.lormerel.ares.chat.http.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.lormerel.ares.chat.model.Group;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A group reply: members and invitees, the local account's ban, and who may speak or administer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupJsonParserTest {

    @Test
    public void groupMembersAndBans() throws Exception {
        String reply = "{\"code\":0,\"data\":{\"gid\":\"g42\",\"name\":\"Team\",\"avatar\":\"null\",\"createtime\":1500000000,"
                + "\"creator\":\"boss@example.com\",\"rename\":1,\"add\":1,"
                + "\"members\":[{\"email\":\"boss@example.com\"},{\"email\":\"me@example.com\",\"banned\":1},"
                + "{\"email\":\"adm@example.com\",\"is_admin\":1}],\"invite\":[{\"email\":\"new@example.com\"}]}}";
        Group group = GroupJsonParser.parserGroup(new JSONObject(reply), "me@example.com");

        assertEquals("", group.getAvatar());
        assertEquals(1500000000000L, group.getCreatetime());
        assertEquals(4, group.getMembers().size());
        assertTrue(group.getMembers().get(3).isInvite());
        assertTrue(group.isLocalAccountBaned());
        assertTrue(group.isBannedInGroup("me@example.com"));
        assertFalse(group.isBannedInGroup("adm@example.com"));
        assertTrue(group.isAdminOrCreator("boss@example.com"));
        assertFalse(group.isAdminOrCreator("new@example.com"));
    }
}
