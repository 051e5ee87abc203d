package com.welmerix.rateraide.util;

import java.util.Date;

public class PushIdGenerator {

    /**
     * ID generator that creates 20-character string identifiers with the following properties:
     *
     * <p/>
     * 1. They're based on timestamp so that they sort *after* any existing ids.
     * 2. They contain 72-bits of random data after the timestamp so that IDs won't collide with other clients' IDs.
     * 3. They sort *lexicographically* (so the timestamp is converted to characters that will sort properly).
     */

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    public static String generatePushId() {
        // Both are kept per call, so the last push time is always zero.
        long lastPushTime = 0;

        // We generate 72-bits of randomness which get turned into 12 characters and appended to the
        // timestamp to prevent collisions with other clients.
        char[] lastRandChars = new char[72];

        long now = new Date().getTime();
        boolean duplicateTime = (now == lastPushTime);

        char[] timeStampChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeStampChars[i] = PUSH_CHARS.charAt(Long.valueOf(now % 64).intValue());
            now = (long) Math.floor(now / 64);
        }
        if (now != 0) {
            throw new AssertionError("We should have converted the entire timestamp.");
        }
        String id = new String(timeStampChars);

        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = (char) Math.floor(Math.random()
                        * 64);
            }
        } else {
            // Same timestamp as the last push: reset trailing '?' characters and bump the last one reset.
            int last = 0;
            for (int i = 11; i >= 0 && lastRandChars[i] == '?'; i--) {
                lastRandChars[i] = 0;
                last = i;
            }
            lastRandChars[last]++;
        }
        for (int i = 0; i < 12; i++) {
            id += PUSH_CHARS.charAt(lastRandChars[i]);
        }
        if (id.length() != 20) {
            throw new AssertionError("Length should be 20.");
        }
        return id;
    }
}
