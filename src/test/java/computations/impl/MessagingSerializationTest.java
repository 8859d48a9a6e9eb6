/*
 * Checks that compress followed by decompress gives back the same text, including its line breaks
 * and leading spaces.
 */
package computations.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagingSerializationTest {

    @Test
    void decompressGivesBackTheCompressedTextWithItsLineBreaks() {
        String text = "line1\nline2\n  line3";
        assertEquals(text, MessagingSerialization.decompress(MessagingSerialization.compress(text)));
    }
}
