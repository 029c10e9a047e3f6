// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.util.extractsign;

/**
 * Decides from line features whether a line belongs to a signature.
 */
public abstract class Judge {

    public abstract boolean isScoreAboveThreshold(int score);

    public abstract boolean isSingleLineSign(LineFeature.Feature[] features, int curLine);

    public abstract int classify(LineFeature.Feature[] features, int curLine);

    /**
     * A new Feature holding every flag set in either line and the greater length; a null line
     * adds nothing, so two nulls give a Feature with no flag set.
     */
    protected LineFeature.Feature featureOr(LineFeature.Feature first, LineFeature.Feature second) {
        LineFeature.Feature merged = new LineFeature.Feature();
        for (LineFeature.Feature feature : new LineFeature.Feature[] {first, second}) {
            if (feature == null) {
                continue;
            }
            merged.datePattern |= feature.datePattern;
            merged.emailPattern |= feature.emailPattern;
            merged.likeAddress |= feature.likeAddress;
            merged.likeAName |= feature.likeAName;
            merged.lotsSpecialSymbols |= feature.lotsSpecialSymbols;
            merged.phoneNumberPattern |= feature.phoneNumberPattern;
            merged.senderName |= feature.senderName;
            merged.senderEmail |= feature.senderEmail;
            merged.startWithReplyMark |= feature.startWithReplyMark;
            merged.typicalSignWords |= feature.typicalSignWords;
            merged.typicalReplyWords |= feature.typicalReplyWords;
            merged.urlPattern |= feature.urlPattern;
            merged.length = Math.max(merged.length, feature.length);
        }
        return merged;
    }
}
