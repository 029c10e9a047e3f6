/*
 * Static helpers that format a byte count as a short size string and delete paths.
 * deleteFileOrFolder dispatches to deleteFile for regular files or to deleteDirectory for folders.
 * deleteDirectory recurses through itself and deleteFile to empty a folder before removing it.
 */
package cn.lormerel.filepicker.utils;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {

    /**
     * 转换文件大小
     */
    public static String getFileSize(long fileSize) {
        // Negative sizes are treated as zero, so they print as 0bytes.
        if (fileSize < 0) {
            fileSize = 0;
        }
        // The pattern keeps exactly two decimals, and each branch divides by 1024 per unit step,
        // so 1536 becomes 1.5 and prints as 1.50KB.
        DecimalFormat df = new DecimalFormat("####.00");
        String fileSizeString = "";
        if (fileSize < 1024) {
            fileSizeString = fileSize + "bytes";
        } else if (fileSize < 1048576) {
            float kbsize = fileSize / 1024F;
            fileSizeString = df.format(kbsize) + "KB";
        } else if (fileSize < 1073741824) {
            float mbsize = fileSize / 1024F / 1024F;
            fileSizeString = df.format(mbsize) + "MB";
        } else if (fileSize < 1099511627776L) {
            float gbsize = fileSize / 1024F / 1024F / 1024F;
            fileSizeString = df.format(gbsize) + "GB";
        } else {
            // Sizes of 1024 GB or more are not scaled and yield this fixed text instead.
            fileSizeString = "size: error";
        }
        return fileSizeString;
    }

    /**
     * 删除文件或文件夹
     * @param filePath String 文件绝对路径
     * @return 是否删除成功
     */
    public static boolean deleteFileOrFolder(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(filePath);
        } else {
            return deleteDirectory(filePath);
        }
    }

    /**
     * 删除单个文件 注意：不能删除文件夹
     * @param filePath String 被删除文件的文件名
     * @return 是否删除成功
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 删除文件夹以及目录下的文件
     * @param filePath String 被删除目录的文件路径
     * @return 目录删除是否成功
     */
    public static boolean deleteDirectory(String filePath) {
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // listFiles returns null when the directory cannot be listed, and that counts as failure.
        if (files == null) {
            return false;
        }
        // The loop stops at the first child that fails, so children handled before it stay
        // deleted.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            return false;
        }
        // The folder itself is removed only after all its contents are gone, because File.delete
        // fails on a non-empty directory.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
}
