package cn.lormerel.ares.framework.util;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A text encrypted with a password decrypts with the same password, in any later run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AESUtilTest {

    @Test
    public void samePasswordDecryptsOtherPasswordDoesNot() {
        String secret = AESUtil.encrypt("p@ss 密码", "key-1");
        assertNotEquals("p@ss 密码", secret);
        assertEquals(secret, AESUtil.encrypt("p@ss 密码", "key-1"));
        assertEquals("p@ss 密码", AESUtil.decrypt(secret, "key-1"));
        assertNotEquals("p@ss 密码", AESUtil.decrypt(secret, "key-2"));
    }
}
