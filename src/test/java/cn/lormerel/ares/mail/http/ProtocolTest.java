package cn.lormerel.ares.mail.http;

import android.app.Application;

import cn.lormerel.ares.mail.model.MailServerSetting;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mail server settings come from the server for the address's domain, once the device is registered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void mailSettingOfTheDomainForARegisteredDevice() throws Exception {
        backend.state().putMailSetting("example.com", "imap", "127.0.0.1", 3143, 0, "127.0.0.1", 3025, 0);
        assertNull(MailServerSetting.fromJson(Protocol.getInstance().mailSetting("ann@example.com")));

        backend.authorizeDevice("secret");
        MailServerSetting setting = MailServerSetting.fromJson(Protocol.getInstance().mailSetting("ann@example.com"));
        assertEquals(3143, setting.imap.port);
        assertEquals(3025, setting.smtp.port);
        assertNull(MailServerSetting.fromJson(Protocol.getInstance().mailSetting("ann@elsewhere.org")));
    }
}
