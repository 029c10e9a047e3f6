/*
 * Adjusts mail HTML for the mail viewer: images and tables no wider than the screen.
 */
package cn.lormerel.ares.mail.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class JSoupUtil {

    public static String getAdjustData(String html) {
        if (html == null) {
            return null;
        }
        Document document = Jsoup.parse(html);
        for (Element image : document.select("img")) {
            image.removeAttr("width").removeAttr("height");
            image.attr("style", "max-width:100%;height:auto;");
        }
        for (Element table : document.select("table")) {
            table.attr("style", table.attr("style") + ";max-width:100%;");
        }
        return document.outerHtml();
    }
}
