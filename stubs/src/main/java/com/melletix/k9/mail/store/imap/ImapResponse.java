// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store.imap;

/**
 * A status response such as "NO [AUTHENTICATIONFAILED] Invalid credentials": the status word,
 * then the bracketed response code (if any) as a list, then the text.
 */
class ImapResponse extends ImapList {
    private String mTag;

    public String getTag() {
        return mTag;
    }

    /**
     * Parses "[tag] STATUS [code args] text"; a line with no status word (the text Angus Mail puts
     * in its exceptions) is read as a NO response.
     */
    public static ImapResponse parse(String line) {
        ImapResponse response = new ImapResponse();
        String rest = line == null ? "" : line.trim();
        String[] words = rest.split("\\s+", 3);
        int statusIndex = -1;
        for (int i = 0; i < Math.min(2, words.length); i++) {
            if (isStatus(words[i])) {
                statusIndex = i;
                break;
            }
        }
        if (statusIndex == -1) {
            response.add("NO");
        } else {
            if (statusIndex == 1) {
                response.mTag = words[0];
            }
            response.add(words[statusIndex].toUpperCase(java.util.Locale.US));
            String[] afterStatus = rest.split("\\s+", statusIndex + 2);
            rest = afterStatus.length > statusIndex + 1 ? afterStatus[statusIndex + 1].trim() : "";
        }
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            if (end != -1) {
                ImapList code = new ImapList();
                for (String atom : rest.substring(1, end).trim().split("\\s+")) {
                    if (atom.length() > 0) {
                        code.add(atom);
                    }
                }
                response.add(code);
                rest = rest.substring(end + 1).trim();
            }
        }
        if (rest.length() > 0) {
            response.add(rest);
        }
        return response;
    }

    private static boolean isStatus(String word) {
        return word.equalsIgnoreCase("OK") || word.equalsIgnoreCase("NO") || word.equalsIgnoreCase("BAD")
                || word.equalsIgnoreCase("BYE") || word.equalsIgnoreCase("PREAUTH");
    }
}
