package com.pelronor.hybird.md.engine.util;

/**
 * Text checks for values that come from pages, where a missing value often arrives as "null".
 */
public class MDTextUtil {

    /**
     * True for null, blank text and the text "null".
     */
    public static boolean isEmpty(String text) {
        // "  null " counts as empty. "NULL" does not, because the match is case-sensitive.
        return text == null || text.trim().length() == 0 || "null".equals(text.trim());
    }
}
