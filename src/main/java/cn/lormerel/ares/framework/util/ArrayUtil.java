package cn.lormerel.ares.framework.util;

/**
 * desc   : 数组相关处理工具类
 */

public class ArrayUtil {

    /**
     * 空字符串数组
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * 空 byte 数组
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

}
