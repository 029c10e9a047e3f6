/*
 * Groups stateless file helpers for the chat keyboard: locating the emoji folder, copying a file
 * to a temporary location before opening or sharing it, reading an asset text file line by line,
 * and extracting a zip stream into a directory. loadAssetsTextEmojiFile is what EmojiParse uses to
 * get its emoji lines.
 */
package cn.lormerel.chat.keyboard.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.file.FileTempDir;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {


    /**
     * 获得表情文件存储目录
     *
     * @return
     */
    public static String getFolderPath(Context context, String emojiFileName) {
        // The name is appended with no separator added, so the directory string from PathUtil
        // decides how the two join.
        return PathUtil.getInstance().getEmojiDir(context) + emojiFileName;
    }

    public static void openFile(Activity activity, File file, String filename) {
        try {
            // The file is first copied into a temporary file named filename, and that copy is what
            // gets opened; any failure is logged and not rethrown.
            File dest = FileTempDir.getFileForWriting(activity, filename);
            FileApi.copy(file, dest);

            FileApi.open(activity, dest, GlobalPreferences.isEnableTbs());
        } catch (Exception e) {
            Log.e("FileUtils", "FileUtils.openFile() failed", e);
        }
    }

    public static void shareFile(Activity activity, File file, String fileName) {
        try {
            // Shares a temporary copy rather than the file itself; failures are logged and
            // swallowed.
            File dest = FileTempDir.getFileForWriting(activity, fileName);
            FileApi.copy(file, dest);

            FileApi.share(activity, dest);
        } catch (Exception e) {
            Log.e("FileUtils", "FileUtils.shareFile() failed", e);
        }
    }

    public static List<String> loadAssetsTextEmojiFile(Context context, String assetsTxtFileName) {
        // Returns every line of the asset decoded as UTF-8, an empty list for an empty asset, or
        // null when the asset can't be opened or read.
        List<String> result = null;
        try {
            result = new ArrayList<>();
            InputStream is = context.getResources().getAssets().open(assetsTxtFileName);
            try {
                BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str;
                while ((str = bf.readLine()) != null) {
                    result.add(str);
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 解压zip到指定路径
     *
     */
    public static void unzip(InputStream is, String unzipDir) throws IOException {
        /*
         * Create the output directory if it doesn't exist
		 */
        File dest = new File(unzipDir);
        // The destination is created if missing; if it still isn't a directory, for example
        // because a plain file has that name, extraction stops with an IOException.
        if (!dest.exists()) dest.mkdirs();
        if (!dest.isDirectory()) throw new IOException("Invalid Unzip destination " + dest);

        ZipEntry ze;
        ZipInputStream zip;

        // unzip reads from the caller's stream and does not close it.
        if (is == null) throw new IOException("InputStream is null");
        zip = new ZipInputStream(is);
        // The trailing separator makes the prefix check exact, so a sibling such as /a/bc isn't
        // taken as lying inside /a/b.
        String destCanonical = dest.getCanonicalPath() + File.separator;
        /*
         * Iterate over all files in the zip file, and extract to destination
		 */
        bytes:
        while ((ze = zip.getNextEntry()) != null) {
            // For an entry named "../x" the resolved path leaves the destination, so the check
            // below skips it.
            String path = dest.getAbsolutePath() + File.separator + ze.getName();
            // skip entries that would resolve outside the destination directory
            if (!(new File(path).getCanonicalPath() + File.separator).startsWith(destCanonical)) {
                continue bytes;
            }
            // Names ending with the platform separator are directory entries and only create
            // folders; an existing folder is accepted, and a folder that can't be made aborts
            // extraction.
            if (ze.getName().charAt(ze.getName().length() - 1) == File.separatorChar) {
                File file = new File(path);
                if (file.exists() || file.mkdirs()) {
                    continue bytes;
                } else {
                    throw new IOException("Unable to create folder " + file);
                }
            } else {
				/*
                 * Read all the bytes out of zip entry
				 */
                FileOutputStream fout = new FileOutputStream(path);
                // Entry data is copied in 1024-byte chunks until read returns -1 at the end of the
                // entry; the output file is closed even if copying fails.
                try {
                    byte buffer[] = new byte[1024];
                    int c;
                    while ((c = zip.read(buffer)) != -1)
                        fout.write(buffer,0,c);
                    zip.closeEntry();
                } finally {
                    fout.close();
                }
            }
        }
    }
}
