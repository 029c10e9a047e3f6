package cn.lormerel.ares.chat.http.parser;

import android.app.Application;

import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A group made on the server reads back with its creator, members and invitees; only managers remove members. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupJsonParserTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private JSONObject post(Command command, String email, String... more) throws Exception {
        String[] form = new String[6 + more.length];
        String[] base = {"d", GlobalPreferences.getUserDevice(), "p", GlobalPreferences.getUserDevicePwd(), "e", email};
        System.arraycopy(base, 0, form, 0, 6);
        System.arraycopy(more, 0, form, 6, more.length);
        return BackendRule.post(HttpUrlUtil.getUrl(command), form);
    }

    @Test
    public void groupReadsBackWithMembersAndInvitees() throws Exception {
        String user = backend.authorizeDevice("secret");
        backend.state().bindMailbox(user, "ann@example.com");
        backend.state().bindMailbox(user, "bob@example.com");
        String gid = post(Command.CREATE_GROUP, "ann@example.com", "n", "Team", "m", "bob@example.com")
                .getJSONObject("data").getString("gid");
        post(Command.ADD_MEMBER, "bob@example.com", "gid", gid, "m", "carl@example.com");

        Group group = GroupJsonParser.parserGroup(post(Command.GROUP_INFO, "ann@example.com", "gid", gid), "ann@example.com");
        assertEquals("Team", group.getName());
        assertEquals("ann@example.com", group.getCreator());
        assertEquals(3, group.getMembers().size());
        assertTrue(group.getMembers().get(2).isInvite());

        assertEquals(1016, post(Command.REMOVE_MEMBER, "bob@example.com", "gid", gid, "m", "ann@example.com").getInt("code"));
    }
}
