package cn.lormerel.ares.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address rules that mail search, compose and invitations rest on. */
public class StringUtilsTest {

    @Test
    public void addressesSendersAndNumbers() {
        assertEquals("li", StringUtils.getEmailPrefix("li@35.cn"));
        assertEquals("35.cn", StringUtils.getEmailSuffix("li@35.cn"));
        assertEquals("", StringUtils.getEmailSuffix("li"));

        assertEquals("li@china-channel.com", StringUtils.replace35cnToChinaChannel("li@35.cn"));
        assertEquals("li@35.cn", StringUtils.replaceChinaChannelto35cn("li@China-Channel.com"));
        assertEquals("li@qq.com", StringUtils.replaceChinaChannelto35cn("li@qq.com"));

        assertArrayEquals(new String[]{"Li Lei", "li@35.cn"}, StringUtils.getFromAddressList("\"Li Lei\" <li@35.cn>"));
        assertArrayEquals(new String[]{"li", "li@35.cn"}, StringUtils.getFromAddressList("li@35.cn"));
        assertNull(StringUtils.getFromAddressList("not an address"));

        assertTrue(StringUtils.isValidEmailAddress("li.lei@mail.35.cn"));
        assertFalse(StringUtils.isValidEmailAddress("li@35"));
        assertTrue(StringUtils.isSendSmsSuitPhoneNum("13912345678"));
        assertFalse(StringUtils.isSendSmsSuitPhoneNum("1391234567"));
        assertEquals("13912345678", StringUtils.fetchNumberChars("139-1234 5678"));
        assertEquals("li@35.cn", StringUtils.qj2bj("ｌｉ＠３５．ｃｎ"));
    }
}
