package com.zensavik.utils;

/**
 * Turns a key sequence into DTMF tone codes, one code per character and in the same order:
 * '0'-'9' give 0-9, '*' 10, '#' 11 and 'A'-'D' 12-15. Any other character gives -1, which the
 * caller skips. A null sequence gives an empty array.
 */
public class DTMFConverter {

    private static final String KEYS = "0123456789*#ABCD";

    private DTMFConverter() {
        // Prevent instantiation.
    }

    /**
     * Each character maps to its index in KEYS, so lowercase 'a'-'d' and spaces give -1. For
     * example, "1#A" gives {1, 11, 12}.
     */
    public static int[] DTMFparse(String sequence) {
        if (sequence == null) return new int[0];
        int[] tones = new int[sequence.length()];
        for (int i = 0; i < tones.length; i++) {
            tones[i] = KEYS.indexOf(sequence.charAt(i));
        }
        return tones;
    }
}
