/*
 * Scores one line of a message as a likely signature line, using a fixed decision tree over
 * boolean features of that line and of the lines around it. classify reads the line's own Feature,
 * folds the two lines before it and the two lines after it into one Feature each through
 * featureOr, turns every flag into 0 or 1 and walks nested branches until a leaf returns a score
 * from -100 to 99. Positive scores lean towards a signature line and negative ones away from it.
 * isSingleLineSign and isScoreAboveThreshold both apply the same strict cut-off of 50 to such a
 * score.
 */
package com.c35.mtd.pushmail.util.extractsign;

/**
 * A Judge whose verdicts come entirely from the constant tree in classify, so changing any score
 * or split here changes which lines are treated as signature lines.
 */
public class JudgeByC5 extends Judge {

    /**
     * Strict comparison: a score of exactly 50 is rejected and 51 is accepted, so a leaf score
     * must be at least 51 to count as a signature line.
     */
    @Override
    public boolean isScoreAboveThreshold(int score) {
        return score > 50;
    }

    /**
     * Repeats the cut-off from isScoreAboveThreshold instead of calling it, so a change to the
     * threshold has to be made in both methods to keep them consistent.
     */
    @Override
    public boolean isSingleLineSign(LineFeature.Feature[] features, int curLine) {
        return classify(features, curLine) > 50;
    }

    /**
     * Returns the leaf score of the decision tree for line curLine. curLine must be a valid index
     * into features, because the array is read at that position before any bounds-dependent
     * branching.
     */
    @Override
    public int classify(LineFeature.Feature[] features, int curLine) {
        // An array slot can be null. The code then substitutes a newly built Feature, so the flag
        // reads below never dereference null for the current line.
        LineFeature.Feature feature_current = features[curLine];
        if (feature_current == null) {
            feature_current = new LineFeature.Feature();
        }

        // The two preceding lines are merged into one Feature, so every later "_prev" flag
        // describes the pair as a whole, not just the nearest line.
        LineFeature.Feature feature_prev = null;
        if (curLine >= 2) {
            feature_prev = featureOr(features[curLine - 1], features[curLine - 2]);
        } else if (curLine == 1) {
            feature_prev = featureOr(features[curLine - 1], null);
        } else {
            feature_prev = featureOr(null, null);
        }

        LineFeature.Feature feature_after = null;
        if (curLine < features.length - 2) {
            feature_after = featureOr(features[curLine + 1], features[curLine + 2]);
        } else if (curLine == features.length - 2) {
            feature_after = featureOr(features[curLine + 1], null);
        } else {
            feature_after = featureOr(null, null);
        }

        // judge start
        int datePattern_cur = feature_current.datePattern ? 1 : 0;
        // Each flag is turned into 0 or 1, which is why every branch below tests "== 1" and "==
        // 0". The two tests together cover every value, so no flag can slip past both of them.
        int emailPattern_cur = feature_current.emailPattern ? 1 : 0;
        int likeAddress_cur = feature_current.likeAddress ? 1 : 0;
        int likeAName_cur = feature_current.likeAName ? 1 : 0;
        int lotsSpecialSymbols_cur = feature_current.lotsSpecialSymbols ? 1 : 0;
        int phoneNumberPattern_cur = feature_current.phoneNumberPattern ? 1 : 0;
        int senderName_cur = feature_current.senderName ? 1 : 0;
        int startWithReplyMark_cur = feature_current.startWithReplyMark ? 1 : 0;
        int typicalSignWords_cur = feature_current.typicalSignWords ? 1 : 0;
        int urlPattern_cur = feature_current.urlPattern ? 1 : 0;

        // The preceding block exposes senderEmail but not typicalReplyWords, while the following
        // block exposes typicalReplyWords but not lotsSpecialSymbols. A feature read only on one
        // side cannot be used on the other without adding it here.
        int datePattern_prev = feature_prev.datePattern ? 1 : 0;
        int emailPattern_prev = feature_prev.emailPattern ? 1 : 0;
        int likeAddress_prev = feature_prev.likeAddress ? 1 : 0;
        int likeAName_prev = feature_prev.likeAName ? 1 : 0;
        int lotsSpecialSymbols_prev = feature_prev.lotsSpecialSymbols ? 1 : 0;
        int phoneNumberPattern_prev = feature_prev.phoneNumberPattern ? 1 : 0;
        int senderEmail_prev = feature_prev.senderEmail ? 1 : 0;
        int senderName_prev = feature_prev.senderName ? 1 : 0;
        int startWithReplyMark_prev = feature_prev.startWithReplyMark ? 1 : 0;
        int typicalSignWords_prev = feature_prev.typicalSignWords ? 1 : 0;
        int urlPattern_prev = feature_prev.urlPattern ? 1 : 0;

        // Flags of the merged following block, used mostly to check whether URLs, emails, phone
        // numbers or reply text come right after this line.
        int datePattern_after = feature_after.datePattern ? 1 : 0;
        int emailPattern_after = feature_after.emailPattern ? 1 : 0;
        int likeAddress_after = feature_after.likeAddress ? 1 : 0;
        int likeAName_after = feature_after.likeAName ? 1 : 0;
        int phoneNumberPattern_after = feature_after.phoneNumberPattern ? 1 : 0;
        int senderEmail_after = feature_after.senderEmail ? 1 : 0;
        int senderName_after = feature_after.senderName ? 1 : 0;
        int startWithReplyMark_after = feature_after.startWithReplyMark ? 1 : 0;
        int typicalReplyWords_after = feature_after.typicalReplyWords ? 1 : 0;
        int typicalSignWords_after = feature_after.typicalSignWords ? 1 : 0;
        int urlPattern_after = feature_after.urlPattern ? 1 : 0;

        int first1Sent = 0;
        int first2Sent = 0;
        if (curLine == 0) {
            first1Sent = 1;
        } else if (curLine == 1) {
            first1Sent = 1;
        } else if (curLine == (features.length - 2)) {
        } else if (curLine == (features.length - 1)) {
        }
        
        // Character-style count of the current line. Several splits compare it against fixed
        // bounds such as 2, 3, 6, 7, 20, 25 and 28.
        int length = feature_current.length;

        // Decision tree over this line and its neighbours; higher scores favour a signature line
        if (typicalSignWords_cur == 1) {
            // A line with typical signature words but a length above 25 scores -99 whatever its
            // neighbours, so only short sign-word lines can go on to a positive score. For
            // example, length 30 gives -99 and length 20 continues down the tree.
            if(length > 25) {
                return -99;
            }else if(length <= 25) {
                if (first2Sent == 1) {
                    return -89;
                } else if (first2Sent == 0) {
                    // A URL in the next two lines is taken as strong evidence: a short sign-word
                    // line followed by a URL scores 99.
                    if (urlPattern_after == 1) {
                        return 99;
                    } else if (urlPattern_after == 0) {
                        // An email just after the line leads to 99 when the following block also
                        // has reply words or the sender's email. It leads to 85 when neither the
                        // sender's email nor the sender's name appears there, and to -80 when only
                        // the sender's name does.
                        if (emailPattern_after == 1) {
                            if (typicalReplyWords_after == 1) {
                                return 99;
                            } else if (typicalReplyWords_after == 0) {
                                // A reply mark after the line suggests quoted text starts there,
                                // so the line scores -72 despite its sign words.
                                if (startWithReplyMark_after == 1) {
                                    return -72;
                                } else if (startWithReplyMark_after == 0) {
                                    if (senderEmail_after == 1) {
                                        return 99;
                                    } else if (senderEmail_after == 0) {
                                        if (senderName_after == 0) {
                                            return 85;
                                        } else if (senderName_after == 1) {
                                            return -80;
                                        }
                                    }
                                }
                            }
                        }
                        // With no email after, a following sender name gives -92 and a following
                        // reply mark gives -85. Only then do the preceding lines decide the score.
                        if (emailPattern_after == 0) {
                            if (senderName_after == 1) {
                                return -92;
                            } else if (senderName_after == 0) {
                                if (startWithReplyMark_after == 1) {
                                    return -85;
                                } else if (startWithReplyMark_after == 0) {
                                    // No sign words before this line: sign words after give 93, a
                                    // URL before gives 95 and an email in the line itself gives
                                    // 92. Otherwise a following phone number gives 75, and without
                                    // one the score is -97.
                                    if (typicalSignWords_prev == 0) {
                                        if (typicalSignWords_after == 1) {
                                            return 93;
                                        } else if (typicalSignWords_after == 0) {
                                            if (urlPattern_prev == 1) {
                                                return 95;
                                            } else if (urlPattern_prev == 0) {
                                                if (emailPattern_cur == 1) {
                                                    return 92;
                                                } else if (emailPattern_cur == 0) {
                                                    if (phoneNumberPattern_after == 0) {
                                                        return -97;
                                                    } else if (phoneNumberPattern_after == 1) {
                                                        return 75;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Sign words also in the preceding block: a date or email
                                    // there gives 99, and an email in this line gives 97. The
                                    // remaining checks need a line longer than 2.
                                    if (typicalSignWords_prev == 1) {
                                        if (datePattern_prev == 1) {
                                            return 99;
                                        } else if (datePattern_prev == 0) {
                                            if (emailPattern_prev == 1) {
                                                return 99;
                                            } else if (emailPattern_prev == 0) {
                                                if (emailPattern_cur == 1) {
                                                    return 97;
                                                } else if (emailPattern_cur == 0) {
                                                    // A sign-word line of at most 2 in length scores -84
                                                    // here. One of length 3 or more is still judged by
                                                    // address, date and reply-mark evidence.
                                                    if (length <= 2) {
                                                        return -84;
                                                    } else if (length > 2) {
                                                        if (likeAddress_cur == 1) {
                                                            return 94;
                                                        } else if (likeAddress_cur == 0) {
                                                            if (datePattern_after == 1) {
                                                                return 93;
                                                            } else if (datePattern_after == 0) {
                                                                // Last split of this branch: a line starting with a
                                                                // reply mark scores 89 and one without scores -90,
                                                                // so the mark here counts for the signature.
                                                                if (startWithReplyMark_cur == 0) {
                                                                    return -90;
                                                                } else if (startWithReplyMark_cur == 1) {
                                                                    return 89;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Lines without typical signature words. Any URL in the line scores 98 at once, otherwise
        // phone numbers and addresses nearby drive the result.
        if (typicalSignWords_cur == 0) {
            if (urlPattern_cur == 1) {
                return 98;
            } else if (urlPattern_cur == 0) {
                // A phone number in the following block: the first two lines score -92. Other
                // lines score 97 with sign words after and 83 with the sender's email after.
                // Otherwise they score 80 if the preceding block starts with a reply mark and -76
                // if it does not.
                if (phoneNumberPattern_after == 1) {
                    if (first1Sent == 1) {
                        return -92;
                    } else if (first1Sent == 0) {
                        if (typicalSignWords_after == 1) {
                            return 97;
                        } else if (typicalSignWords_after == 0) {
                            if (senderEmail_after == 1) {
                                return 83;
                            } else if (senderEmail_after == 0) {
                                if (startWithReplyMark_prev == 0) {
                                    return -76;
                                } else if (startWithReplyMark_prev == 1) {
                                    return 80;
                                }
                            }
                        }
                    }
                }
                // No phone number after: an address-like following block gives 97 before anything
                // about this line itself is checked.
                if (phoneNumberPattern_after == 0) {
                    if (likeAddress_after == 1) {
                        return 97;
                    } else if (likeAddress_after == 0) {
                        // Many special symbols just before, as in a separator line, push towards a
                        // signature. A dated line then scores -75, a line longer than 3 scores 97,
                        // and a short line needs symbols of its own.
                        if (lotsSpecialSymbols_prev == 1) {
                            if (datePattern_cur == 1) {
                                return -75;
                            } else if (datePattern_cur == 0) {
                                // For example, length 4 with no date gives 97. Length 3 gives 80
                                // with many special symbols and -83 without.
                                if (length > 3) {
                                    return 97;
                                } else if (length <= 3) {
                                    if (lotsSpecialSymbols_cur == 0) {
                                        return -83;
                                    } else if (lotsSpecialSymbols_cur == 1) {
                                        return 80;
                                    }
                                }
                            }
                        }
                        // No symbol-heavy line before: an address-like line scores 96. After that,
                        // whether the preceding block holds the sender's name splits the rest.
                        if (lotsSpecialSymbols_prev == 0) {
                            if (likeAddress_cur == 1) {
                                return 96;
                            } else if (likeAddress_cur == 0) {
                                if (senderName_prev == 1) {
                                    if (emailPattern_after == 1) {
                                        return 98;
                                    } else if (emailPattern_after == 0) {
                                        if (emailPattern_prev == 1) {
                                            return 92;
                                        } else if (emailPattern_prev == 0) {
                                            if (emailPattern_cur == 0) {
                                                return -94;
                                            } else if (emailPattern_cur == 1) {
                                                return 87;
                                            }
                                        }
                                    }
                                }
                                // The sender's name is not in the preceding block, so phone
                                // numbers there decide next. Sign words before give 94 up to
                                // length 28 and -89 beyond. Without sign words, the score is 85 if
                                // an email follows and -96 if not.
                                if (senderName_prev == 0) {
                                    if (phoneNumberPattern_prev == 1) {
                                        if (typicalSignWords_prev == 0) {
                                            if (emailPattern_after == 0) {
                                                return -96;
                                            } else if (emailPattern_after == 1) {
                                                return 85;
                                            }
                                        }
                                        if (typicalSignWords_prev == 1) {
                                            if (length <= 28) {
                                                return 94;
                                            } else if (length > 28) {
                                                return -89;
                                            }
                                        }
                                    }
                                    if (phoneNumberPattern_prev == 0) {
                                        // The line holds the sender's name: a name-like following
                                        // block gives -92. Otherwise only short lines score
                                        // positively, so length 6 gives 92 and length 7 gives -77.
                                        if (senderName_cur == 1) {
                                            if (likeAName_after == 1) {
                                                return -92;
                                            } else if (likeAName_after == 0) {
                                                if (length <= 6) {
                                                    return 92;
                                                } else if (length > 6) {
                                                    return -77;
                                                }
                                            }
                                        }
                                        if (senderName_cur == 0) {
                                            if (urlPattern_prev == 1) {
                                                if (urlPattern_after == 1) {
                                                    return 96;
                                                } else if (urlPattern_after == 0) {
                                                    if (emailPattern_after == 0) {
                                                        return -95;
                                                    } else if (emailPattern_after == 1) {
                                                        return 80;
                                                    }
                                                }
                                            }
                                            // No URL before: an address-like preceding block gives
                                            // 71. Without it, a phone number in this line scores
                                            // 93 only when reply words follow, else -87.
                                            if (urlPattern_prev == 0) {
                                                if (likeAddress_prev == 1) {
                                                    return 71;
                                                } else if (likeAddress_prev == 0) {
                                                    if (phoneNumberPattern_cur == 1) {
                                                        if (typicalReplyWords_after == 0) {
                                                            return -87;
                                                        } else if (typicalReplyWords_after == 1) {
                                                            return 93;
                                                        }
                                                    }
                                                    if (phoneNumberPattern_cur == 0) {
                                                        if (senderEmail_prev == 1) {
                                                            // Sender email in the preceding block: a line of
                                                            // length 20 or less scores -95 and a longer one 83.
                                                            // For example, length 21 gives 83.
                                                            if (length <= 20) {
                                                                return -95;
                                                            } else if (length > 20) {
                                                                return 83;
                                                            }
                                                        }
                                                        if (senderEmail_prev == 0) {
                                                            // No sign words after leaves nothing in favour, so
                                                            // the score is -99. With sign words after, name-like
                                                            // flags on this line and the preceding block decide.
                                                            if (typicalSignWords_after == 0) {
                                                                return -99;
                                                            } else if (typicalSignWords_after == 1) {
                                                                if (likeAName_cur == 0) {
                                                                    if (likeAName_prev == 0) {
                                                                        return -98;
                                                                    } else if (likeAName_prev == 1) {
                                                                        // Not name-like itself but with a name-like block
                                                                        // before, exactly length 7 scores 88. Lengths up to
                                                                        // 6 give -96 and lengths from 8 give -81.
                                                                        if (length <= 6) {
                                                                            return -96;
                                                                        } else if (length > 6) {
                                                                            if (length <= 7) {
                                                                                return 88;
                                                                            } else if (length > 7) {
                                                                                return -81;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // A name-like line scores -96 when a name-like block
                                                                // also follows and -85 when a reply mark follows.
                                                                // Otherwise it scores 95 after a block that is not
                                                                // name-like and -75 after one that is.
                                                                if (likeAName_cur == 1) {
                                                                    if (likeAName_after == 1) {
                                                                        return -96;
                                                                    } else if (likeAName_after == 0) {
                                                                        if (startWithReplyMark_after == 1) {
                                                                            return -85;
                                                                        } else if (startWithReplyMark_after == 0) {
                                                                            if (likeAName_prev == 0) {
                                                                                return 95;
                                                                            } else if (likeAName_prev == 1) {
                                                                                return -75;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Fallback score, lower than every leaf above, so a line reaching it is never taken as a
        // signature line.
        return -100;
    }
}
