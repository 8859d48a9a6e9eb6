/*
 * Reads one small CSV text through both the header call and the all-lines call of the parser.
 */
package com.lanteno.common.io.csv.parser;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CsvParserImplTest {

    @Test
    void readsHeaderAndTrimmedLines() {
        CsvParser parser = new CsvParserImpl();
        String csv = "mz,intensity\n 100.5 , 20\n200.25,30\n";
        assertEquals(asList("mz", "intensity"), parser.readHeader(new BufferedReader(new StringReader(csv))));
        // Each call gets a fresh reader over the same text; readAllLines returns the header row
        // too, trims spaces around values and adds no row for the trailing newline.
        assertEquals(asList(asList("mz", "intensity"), asList("100.5", "20"), asList("200.25", "30")),
                parser.readAllLines(new BufferedReader(new StringReader(csv))));
    }
}
