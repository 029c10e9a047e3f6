/*
 * Holds a fixed set of lower-case file extensions covering documents, images, source files and
 * archives, and checks file names against it.
 */
package cn.lormerel.ares.mail;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class MailConstant {

    /**
     * Filled only in the static initializer and never changed afterwards. Every entry is lower
     * case to match the lower-casing in isSupportedFileType.
     */
    private static final Set<String> SUPPORTED_FILE_TYPES;

    static {
        SUPPORTED_FILE_TYPES = new HashSet<>();
        SUPPORTED_FILE_TYPES.add("txt");
        SUPPORTED_FILE_TYPES.add("htm");
        SUPPORTED_FILE_TYPES.add("html");
        SUPPORTED_FILE_TYPES.add("doc");
        SUPPORTED_FILE_TYPES.add("docx");
        SUPPORTED_FILE_TYPES.add("ppt");
        SUPPORTED_FILE_TYPES.add("pptx");
        SUPPORTED_FILE_TYPES.add("xls");
        SUPPORTED_FILE_TYPES.add("xlsx");
        SUPPORTED_FILE_TYPES.add("pdf");

        SUPPORTED_FILE_TYPES.add("jpg");
        SUPPORTED_FILE_TYPES.add("png");
        SUPPORTED_FILE_TYPES.add("bmp");
        SUPPORTED_FILE_TYPES.add("gif");

        SUPPORTED_FILE_TYPES.add("java");
        SUPPORTED_FILE_TYPES.add("jsp");
        SUPPORTED_FILE_TYPES.add("js");
        SUPPORTED_FILE_TYPES.add("c");
        SUPPORTED_FILE_TYPES.add("cpp");
        SUPPORTED_FILE_TYPES.add("h");
        SUPPORTED_FILE_TYPES.add("hpp");
        SUPPORTED_FILE_TYPES.add("cs");
        SUPPORTED_FILE_TYPES.add("sh");
        SUPPORTED_FILE_TYPES.add("css");

        SUPPORTED_FILE_TYPES.add("rar");
        SUPPORTED_FILE_TYPES.add("zip");
    }

    public static boolean isSupportedFileType(String fileName) {

        // Null, empty or whitespace-only names give false. Otherwise the text after the last dot
        // is lower-cased and looked up: "Report.PDF" passes, "archive.tar.gz" yields "gz" and
        // fails, and a name with no dot yields an empty extension and fails.
        return !StringUtils.isBlank(fileName) &&
                SUPPORTED_FILE_TYPES.contains(FilenameUtils.getExtension(fileName).toLowerCase());

    }


}
