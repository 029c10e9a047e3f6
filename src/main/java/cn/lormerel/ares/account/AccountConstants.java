/*
 * Collects shared string constants for account code: mail domain suffixes, one of which
 * (SUFFIX_OA) ActionManager passes when sending a non-mail account to login, and the short
 * suffixes for small and middle image variants. All are plain compile-time constants with no
 * logic.
 */
package cn.lormerel.ares.account;

/**
 * @Description 定义邮箱后缀和account浏览器图标后缀
 */
public class AccountConstants {

    // 定义邮箱后缀

    public static final String SUFFIX_OA = "oa.com";
    public static final String SUFFIX_ENTERPRISE= "enterprise.com";
    public static final String SUFFIX_QQ = "qq.com";
    public static final String SUFFIX_GMAIL = "gmail.com";
    public static final String SUFFIX_ALIYUN = "aliyun.com";
    public static final String SUFFIX_OUTLOOK = "outlook.com";
    public static final String SUFFIX_139="139.com";
    public static final String SUFFIX_189 = "189.cn";
    public static final String SUFFIX_SINA ="sina.com";
    public static final String SUFFIX_35 = "35.cn";
    public static final String SUFFIX_NETEASE = "netease.com";
    public static final String SUFFIX_OTHER = "other.com";
    //图片后缀
    public static final String IMAGE_SMALL_END="_s";
    public static final String IMAGE_MIDDLE_END="_m";


}
