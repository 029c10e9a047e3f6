// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.security.SecureRandom;

public class BoundaryGenerator {
    private static final BoundaryGenerator INSTANCE = new BoundaryGenerator(new SecureRandom());
    private static final char[] BASE36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final SecureRandom random;

    BoundaryGenerator(SecureRandom random) {
        this.random = random;
    }

    public static BoundaryGenerator getInstance() {
        return INSTANCE;
    }

    /** A boundary of "----" and 30 random base-36 characters, which no body text is expected to contain. */
    public String generateBoundary() {
        StringBuilder sb = new StringBuilder("----");
        for (int i = 0; i < 30; i++) {
            sb.append(BASE36[random.nextInt(BASE36.length)]);
        }
        return sb.toString();
    }
}
