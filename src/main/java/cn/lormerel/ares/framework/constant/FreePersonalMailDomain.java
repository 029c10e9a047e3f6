/*
 * Tells whether an email address belongs to a free personal mail provider by comparing the label
 * right after the '@' with a fixed set of provider names.
 */
package cn.lormerel.ares.framework.constant;

import java.util.HashSet;
import java.util.Locale;

public class FreePersonalMailDomain {

  /**
   * Holds bare lowercase labels without any top-level domain, so lookups must be lowercased and
   * stripped of everything from the first dot on.
   */
  private static HashSet<String> sDomains = new HashSet<>();

  static {
        sDomains.add("163");
        sDomains.add("sina");
        sDomains.add("hotmail");
        sDomains.add("live");
        sDomains.add("tom");
        sDomains.add("netease");
        sDomains.add("189");
        sDomains.add("173");
        sDomains.add("icloud");
        sDomains.add("pchome");
        sDomains.add("128");
        sDomains.add("2980");
        sDomains.add("kuikoo");
        sDomains.add("shortmail");
        sDomains.add("qip");
        sDomains.add("fastmail");
        sDomains.add("ok");
        sDomains.add("virgilio");
        sDomains.add("qq");
        sDomains.add("foxmail");
        sDomains.add("sina");
        sDomains.add("outlook");
        sDomains.add("21cn");
        sDomains.add("163");
        sDomains.add("wo");
        sDomains.add("aliyun");
        sDomains.add("tianya");
        sDomains.add("sunmail");
        sDomains.add("korean");
        sDomains.add("inbox");
        sDomains.add("mail2world");
        sDomains.add("goo");
        sDomains.add("fishwang");
        sDomains.add("gmail");
        sDomains.add("sohu");
        sDomains.add("chinaren");
        sDomains.add("139");
        sDomains.add("126");
        sDomains.add("renren");
        sDomains.add("gmx");
        sDomains.add("in");
        sDomains.add("yandex");
        sDomains.add("facebook");
        sDomains.add("india");
        sDomains.add("nextmail");
        sDomains.add("v");
        sDomains.add("leemail");
        sDomains.add("yahoo");
        sDomains.add("sogou");
        sDomains.add("17173");
        sDomains.add("aol");
        sDomains.add("yeah");
        sDomains.add("cntv");
        sDomains.add("nokia");
        sDomains.add("hushmail");
        sDomains.add("opera");
        sDomains.add("lycos");
        sDomains.add("ibibo");
        sDomains.add("zoho");
        sDomains.add("k");
    }

    /**
     * To Judge that whether freemail address
     * such as sina.com, 163.com
     * @return if it is, return true;
     *          instead of false.
     */
    public static boolean in(String mailAddress) {
        boolean isFree = false;
        try{
            int atIndex = mailAddress.indexOf('@');
            String testDomain = mailAddress.substring(atIndex + 1, mailAddress.indexOf('.', atIndex));
            isFree = sDomains.contains(testDomain.toLowerCase(Locale.ROOT));
        }catch(Exception e){
        }
        // Any exception, including a null address, leaves the result false.
        return isFree;
    }
}
