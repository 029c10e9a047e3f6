package cn.lormerel.ares.upgrade;

import java.io.File;

import cn.lormerel.ares.framework.util.FileUtil;

/**
 * MD5 of a downloaded upgrade file, compared by UpgradeManager with the one the server gave.
 */
public class MD5Check {

    /**
     * The file's MD5 as lower-case hex, or null when it cannot be read.
     */
    public String getFileMD5String(File file) {
        return FileUtil.aliOSSMD5Str(file);
    }
}
