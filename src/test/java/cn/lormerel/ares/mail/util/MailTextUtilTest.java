/*
 * Tests two text helpers without any server: MailToUtil splitting a mailto URI into to, cc, bcc,
 * subject and body, and HtmlConverter turning HTML into text and text into HTML.
 */
package cn.lormerel.ares.mail.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** mailto: intents for the compose screen, and the text/HTML forms K9Api stores for a mail body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailTextUtilTest {

    @Test
    public void mailToUriGivesRecipientsSubjectAndBody() {
        // The body is percent-decoded while a literal + stays a plus, so 1+1%3D2%0Abye gives
        // 1+1=2, a newline and then bye.
        Uri uri = Uri.parse("mailto:a@x.com,b@x.com?cc=c@x.com&bcc=d@x.com&subject=Hi%20there&body=1+1%3D2%0Abye");
        assertTrue(MailToUtil.isMailTo(uri));
        assertFalse(MailToUtil.isMailTo(Uri.parse("https://x.com")));
        MailToUtil mailTo = MailToUtil.parse(uri);
        assertArrayEquals(new String[]{"a@x.com", "b@x.com"}, mailTo.getTos());
        assertArrayEquals(new String[]{"c@x.com"}, mailTo.getCcs());
        assertArrayEquals(new String[]{"d@x.com"}, mailTo.getBccs());
        assertEquals("Hi there", mailTo.getSubject());
        assertEquals("1+1=2\nbye", mailTo.getBody());
    }

    @Test
    public void htmlAndTextConvertBothWays() {
        // The contents of style and script are dropped, p and br become line breaks, and &amp;
        // becomes &.
        assertEquals("Hello\nworld & more\nlast", HtmlConverter.htmlToText(
                "<html><head><style>p{}</style></head><body><p>Hello</p>world &amp; more<br>last<script>x()</script></body></html>"));
        String html = HtmlConverter.textToHtml("a < b\nsee https://x.com/p");
        // textToHtml escapes <, turns the newline into <br/> and wraps the URL in a link; contains
        // allows other markup around this fragment.
        assertTrue(html, html.contains("a &lt; b<br/>see <a href=\"https://x.com/p\">https://x.com/p</a>"));
        assertEquals("line1<br/>&lt;2&gt;", HtmlConverter.textToHtmlSimple("line1\n<2>"));
        // Empty text gives empty HTML.
        assertEquals("", HtmlConverter.textToHtmlSimple(""));
    }
}
