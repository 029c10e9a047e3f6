// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.util.extractsign;

/**
 * Per-line features that a Judge scores.
 */
public class LineFeature {

    /**
     * What one line of a mail body shows; length is the line's length in characters.
     */
    public static class Feature {
        public boolean datePattern;
        public boolean emailPattern;
        public boolean likeAddress;
        public boolean likeAName;
        public boolean lotsSpecialSymbols;
        public boolean phoneNumberPattern;
        public boolean senderName;
        public boolean senderEmail;
        public boolean startWithReplyMark;
        public boolean typicalSignWords;
        public boolean typicalReplyWords;
        public boolean urlPattern;
        public int length;
    }
}
