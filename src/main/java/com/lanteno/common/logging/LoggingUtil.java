/*
 * Wraps a tag in square brackets for log text: "db" becomes "[db]", and null becomes "[null]".
 */
package com.lanteno.common.logging;

public class LoggingUtil {

    public static final char CLOSING_TAG_SECTION_CHAR = ']';
    public static final char OPENING_TAG_SECTION_CHAR = '[';

    public static String wrapTag(final String tag) {
        return OPENING_TAG_SECTION_CHAR + tag + CLOSING_TAG_SECTION_CHAR;
    }

}
