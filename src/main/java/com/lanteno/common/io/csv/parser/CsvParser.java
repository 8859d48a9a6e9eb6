/*
 * Contract for reading comma-separated rows, or only the header row, from a reader.
 */
package com.lanteno.common.io.csv.parser;

import java.io.BufferedReader;
import java.util.List;

public interface CsvParser {

    String DELIMITER = ",";

    List<List<String>> readAllLines(BufferedReader csvBufferedReader);

    List<String> readHeader(BufferedReader csvBufferedReader);
}
