// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.util;

public class MailUtil {

    /**
     * The stand-in knows no channel domains to map, so every address is returned as given; both
     * sides of a comparison go through here, so they still match.
     */
    public static String convert35CNToChinaChannel(String email) {
        return email;
    }
}
