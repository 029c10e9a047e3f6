/*
 * Checks the pinyin keys that PinYinUtils builds. The full and initial-letter forms come from the
 * first name argument that is neither null nor empty. A string with no Chinese characters comes
 * back unchanged.
 */
package cn.lormerel.ares.contact.utils;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pinyin keys that contact sorting and search are built on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinYinUtilsTest {

    @Test
    public void fullAndInitialsOfTheFirstNonEmptyName() {
        assertEquals("ZHANGSAN", PinYinUtils.getPinYinFulls("", null, "张三"));
        assertEquals("ZS", PinYinUtils.getPinYinSimples(null, "张三"));
        assertEquals("Ab1", PinYinUtils.getPinYinSimple("Ab1"));
        // With no usable name among the arguments, the expected result is null, not an empty
        // string.
        assertNull(PinYinUtils.getPinYinFulls("", null));
    }
}
