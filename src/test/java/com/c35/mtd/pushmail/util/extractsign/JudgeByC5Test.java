/*
 * Tests how JudgeByC5 scores one line of a message from the features of that line and the lines
 * around it. Each test builds default LineFeature.Feature objects, sets a few fields, and checks
 * the exact score that classify returns for a given index. The first test finds the length limit
 * for a single signature line. The second checks that a phone line counts only for the first two
 * lines, and the third checks the score threshold.
 */
package com.c35.mtd.pushmail.util.extractsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JudgeByC5Test {
    private final JudgeByC5 mJudge = new JudgeByC5();

    /**
     * Every feature starts at its defaults, so only the fields a test sets can affect the score.
     */
    private static LineFeature.Feature[] lines(int count) {
        LineFeature.Feature[] features = new LineFeature.Feature[count];
        for (int i = 0; i < count; i++) {
            features[i] = new LineFeature.Feature();
        }
        return features;
    }

    @Test
    public void shortSignLineBeforeUrlIsSignatureButLongOneIsNot() {
        LineFeature.Feature[] features = lines(4);
        features[1].typicalSignWords = true;
        features[1].length = 25;
        features[3].urlPattern = true;

        assertEquals(99, mJudge.classify(features, 1));
        assertTrue(mJudge.isSingleLineSign(features, 1));

        // One more character turns the score from 99 into -99, so 25 is the longest length the
        // test accepts for a single signature line.
        features[1].length = 26;
        assertEquals(-99, mJudge.classify(features, 1));
        assertFalse(mJudge.isSingleLineSign(features, 1));
    }

    @Test
    public void phoneNumberAfterCountsAgainstFirstLinesOnly() {
        LineFeature.Feature[] features = lines(6);
        features[3].phoneNumberPattern = true;
        features[3].senderEmail = true;

        // Both lines see line 3 in the two lines after them; only line 1 is one of the first two.
        assertEquals(-92, mJudge.classify(features, 1));
        assertEquals(83, mJudge.classify(features, 2));
    }

    @Test
    public void replyMarkAfterSignWordsAndEmailRejectsLine() {
        LineFeature.Feature[] features = lines(3);
        features[0].typicalSignWords = true;
        features[0].length = 10;
        features[1].emailPattern = true;
        features[2].startWithReplyMark = true;

        assertEquals(-72, mJudge.classify(features, 0));
        // The threshold lies between 50 and 51: 50 is not above it, while 51 is.
        assertFalse(mJudge.isScoreAboveThreshold(50));
        assertTrue(mJudge.isScoreAboveThreshold(51));
    }
}
