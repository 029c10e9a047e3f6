package cn.lormerel.ares.contact.network;

import android.app.Application;

import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The enterprise directory arrives zlib-packed and is read back as JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void directoryOfTheAccountsDomain() throws Exception {
        backend.state().setCompany("example.com", "Example Ltd");
        backend.state().addDepartment("example.com", "d1", "Sales", "0", 1);
        backend.state().addDirectoryUser("example.com", "d1", "ann@example.com", "Ann", true, "5550100");
        backend.state().addDirectoryUser("example.com", "d1", "bob@example.com", "Bob", false);
        backend.state().bindMailbox(backend.authorizeDevice("secret"), "ann@example.com");

        JSONObject directory = Protocol.getInstance().fetchEISAsync("ann@example.com", false);

        assertEquals("Example Ltd", directory.getString("name"));
        assertEquals(2, directory.getJSONArray("deps").getJSONObject(0).getInt("cnt"));
        assertEquals("1", directory.getJSONArray("users").getJSONObject(0).getString("s"));
        assertEquals("0", directory.getJSONArray("users").getJSONObject(1).getString("s"));
        assertEquals(1001, Protocol.getInstance().fetchEISAsync("bob@example.com", false).getInt("code"));
    }
}
