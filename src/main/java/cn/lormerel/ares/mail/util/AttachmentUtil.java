/*
 * Maps attachment file names to icon drawables by suffix, tells whether a name is an image, and
 * estimates sizes before and after base64 encoding. Suffix matching lowercases the name and tests
 * endsWith against each key, with no dot required. The two size methods roughly invert each other:
 * encoding rounds up to whole 3-byte groups and adds a line-break pair per 72 characters, and
 * decoding strips those pairs and scales by 3/4.
 */
package cn.lormerel.ares.mail.util;

import cn.lormerel.ares.mail.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AttachmentUtil {

    /**
     * Keys are lowercase suffixes, and several share one drawable; for example, zip uses the rar
     * icon. No key is an ending of another key, so at most one key matches a name and HashMap
     * iteration order does not change the result.
     */
    public static Map<String, Integer> suffixIconMap = new HashMap<String, Integer>();

    static {
        suffixIconMap.put("ai", R.drawable.ai_attachment_tag);
        suffixIconMap.put("apk", R.drawable.apk_attachment_tag);
        suffixIconMap.put("doc", R.drawable.doc_attachment_tag);
        suffixIconMap.put("docx", R.drawable.doc_attachment_tag);
        suffixIconMap.put("eml", R.drawable.eml_attachment_tag);
        suffixIconMap.put("html", R.drawable.html_attachment_tag);
        suffixIconMap.put("mp3", R.drawable.mus_attachment_tag);
        suffixIconMap.put("pdf", R.drawable.pdf_attachment_tag);
        suffixIconMap.put("png", R.drawable.pic_attachment_tag);
        suffixIconMap.put("jpg", R.drawable.pic_attachment_tag);
        suffixIconMap.put("jpeg", R.drawable.pic_attachment_tag);
        suffixIconMap.put("ppt", R.drawable.ppt_attachment_tag);
        suffixIconMap.put("psd", R.drawable.psd_attachment_tag);
        suffixIconMap.put("rar", R.drawable.rar_attachment_tag);
        suffixIconMap.put("zip", R.drawable.rar_attachment_tag);
        suffixIconMap.put("swf", R.drawable.swf_attachment_tag);
        suffixIconMap.put("txt", R.drawable.txt_attachment_tag);
        suffixIconMap.put("avi", R.drawable.video_attachment_tag);
        suffixIconMap.put("mp4", R.drawable.video_attachment_tag);
        suffixIconMap.put("xls", R.drawable.xls_attachment_tag);
        suffixIconMap.put("xlsx", R.drawable.xls_attachment_tag);
    }

    /**
     * Unlike the icon map, this list includes gif, so a .gif file counts as an image but still
     * gets the unknown icon.
     */
    public static String[] imageTypeSuffix = {
            "png", "jpg", "jpeg", "gif"
    };

    public static int unknownFileIcon = R.drawable.unknown_attachment_tag;

    public static boolean isImage(String name) {
        boolean isImage = false;
        for (String suffix : imageTypeSuffix) {
            // Matches on the lowercased name ending, so "PHOTO.JPG" and "x.jpg" are both images;
            // name must not be null.
            if (name.toLowerCase().endsWith(suffix)) {
                isImage = true;
                break;
            }
        }
        return isImage;
    }


    public static int getFileIconResIdByName(String name) {
        // A null or empty name gets the unknown icon without touching the map, and so does any
        // name that ends in none of the keys, such as report.odt.
        if(!StringUtils.isEmpty(name)) {
            name = name.toLowerCase();
            Iterator<String> iterator = suffixIconMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (name.endsWith(key)) {
                    return suffixIconMap.get(key);
                }
            }
            return unknownFileIcon;
        } else {
            return unknownFileIcon;
        }
    }

    /**
     * Returns the size of base64-encoded data including line breaks.
     *
     * @param bytes Number of bytes before base64 encoding.
     * @return Predicted message size.
     */

    public static long getEncodeBase64Size(long bytes) {
        // Round up to a multiple of 3 before multiplying by 4/3
        long adjustment = 0L;
        if (bytes % 3L != 0L) {
            adjustment = 3L - bytes % 3L;
        }
        // Example: 100 bytes leaves remainder 1, so the adjustment is 2 and 102 / 3 * 4 = 136
        // characters; 136 / 72 is 1 full line, which adds 2, giving 138.
        long codePaddedSize = (bytes + adjustment) / 3L * 4L;

        // One CRLF pair per 72 encoded characters
        long newLineSize = codePaddedSize / 72L * 2L;

        long result = codePaddedSize + newLineSize;

        return result;
    }

    public static long getDecodeBase64Size(long bytes) {
        // Strip line breaks, then multiply by 3/4
        long newLineSize = bytes / 74L * 2L;
        long codePaddedSize = bytes - newLineSize;
        long result = 3L * codePaddedSize / 4L;

        return result;
    }
}
