package cn.lormerel.ares.account.http;

import android.app.Application;

import cn.lormerel.ares.account.model.VerifyEisInfo;
import cn.lormerel.ares.framework.contact.netcallback.EntityCallback;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Workspace login: the password decides, and a withdrawn login permission gives the forbid code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolVerifyEisTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private VerifyEisInfo verify(String email, String password) throws Exception {
        final List<VerifyEisInfo> replies = new ArrayList<>();
        Protocol.getInstance().getWorkspaceParams(email, password, new EntityCallback<VerifyEisInfo>() {
            @Override
            public Class getBeanClass() {
                return VerifyEisInfo.class;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(VerifyEisInfo info, int id) {
                replies.add(info);
            }
        });
        BackendRule.idleMainUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }

    @Test
    public void workspaceLoginFollowsPasswordAndPermission() throws Exception {
        backend.state().putWorkspace("ann@example.com", "pw", "eis", "http://127.0.0.1/eis");

        assertEquals(1004, verify("ann@example.com", "wrong").code);
        VerifyEisInfo info = verify("ann@example.com", "pw");
        assertEquals(1, info.permission.login);
        assertEquals("http://127.0.0.1/eis", info.data.services.eis.url);

        backend.state().setPermission("ann@example.com", "login", 0);
        assertEquals(9014, verify("ann@example.com", "pw").code);
    }
}
