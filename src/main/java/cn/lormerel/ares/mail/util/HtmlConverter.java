/*
 * Conversions between mail text and HTML: plain text of an HTML body, HTML of a plain body, the
 * header block above a quoted mail, and the full document the mail viewer loads.
 */
package cn.lormerel.ares.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.util.List;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;

public class HtmlConverter {

    /** Visible text of an HTML body: block elements and br end lines, scripts and styles dropped. */
    public static String htmlToText(String html) {
        if (html == null) {
            return null;
        }
        Document document = Jsoup.parse(html);
        document.select("script, style, head").remove();
        final StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    text.append(((TextNode) node).text());
                } else if (node instanceof Element && ((Element) node).tagName().equals("br")) {
                    text.append('\n');
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element && ((Element) node).isBlock()
                        && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        }, document.body());
        return text.toString().replace('\u00a0', ' ').trim();
    }

    /** A plain body as HTML: escaped, line breaks kept, web addresses made links. */
    public static String textToHtml(String text) {
        if (text == null) {
            return null;
        }
        String escaped = TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\r", "\n");
        escaped = escaped.replaceAll("(https?://(?:(?!&(?:gt|lt|quot|#39);)[^\\s<])+)", "<a href=\"$1\">$1</a>");
        return "<div style=\"white-space: pre-wrap; word-wrap: break-word;\">"
                + escaped.replace("\n", "<br/>") + "</div>";
    }

    /** A short plain text (a signature) as HTML: escaped, one br per line; empty stays empty. */
    public static String textToHtmlSimple(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** The "Original mail" block with sender, date, recipients and subject, put above a quote. */
    public static String getQuotedMailHtmlHeader(Context context, Mail mail) {
        StringBuilder header = new StringBuilder();
        header.append("<br/><br/><div style=\"font-size: 12px; background: #efefef; padding: 8px;\">");
        header.append("<div>------------------ Original ------------------</div>");
        header.append("<div><b>From:</b> ").append(addressesToHtml(mail.getFrom())).append("</div>");
        if (mail.getDate() != null) {
            header.append("<div><b>Date:</b> ").append(TextUtils.htmlEncode(DateUtils.formatDateTime(context,
                    mail.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_TIME))).append("</div>");
        }
        header.append("<div><b>To:</b> ").append(addressesToHtml(mail.getTo())).append("</div>");
        if (mail.getCc() != null && !mail.getCc().isEmpty()) {
            header.append("<div><b>Cc:</b> ").append(addressesToHtml(mail.getCc())).append("</div>");
        }
        header.append("<div><b>Subject:</b> ")
                .append(mail.getSubject() == null ? "" : TextUtils.htmlEncode(mail.getSubject())).append("</div>");
        header.append("</div><br/>");
        return header.toString();
    }

    /** A complete HTML document around a mail body, scaled to the screen width. */
    public static String wrapMessageContent(String html) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<style type=\"text/css\">body{word-wrap:break-word;} img{max-width:100%;height:auto;}</style>"
                + "</head><body>" + (html == null ? "" : html) + "</body></html>";
    }

    private static String addressesToHtml(List<MailAddress> addresses) {
        StringBuilder builder = new StringBuilder();
        if (addresses == null) {
            return "";
        }
        for (MailAddress address : addresses) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            String name = address.getName();
            if (name != null && name.length() > 0 && !name.equals(address.getAddress())) {
                builder.append(TextUtils.htmlEncode(name)).append(" &lt;")
                        .append(TextUtils.htmlEncode(address.getAddress())).append("&gt;");
            } else {
                builder.append(TextUtils.htmlEncode(String.valueOf(address.getAddress())));
            }
        }
        return builder.toString();
    }
}
