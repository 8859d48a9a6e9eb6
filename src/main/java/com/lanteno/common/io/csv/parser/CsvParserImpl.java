/*
 * Reads comma-separated text from a BufferedReader line by line, splitting each line on commas and
 * trimming the values, or reads only the first line as an untrimmed header. Both methods close the
 * reader they are given, so reading the header and then all rows needs two readers. IOExceptions
 * are logged and rethrown unchecked.
 */
package com.lanteno.common.io.csv.parser;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CsvParserImpl implements CsvParser {

    public final static Logger LOG = Logger.getLogger(CsvParserImpl.class);

    @Override
    public List<List<String>> readAllLines(BufferedReader csvBufferedReader) {

        LOG.info("Csv Parser starts operation: reading all lines");
        List<List<String>> lines = new ArrayList<>();
        try {

            String line = null;
            while ((line = csvBufferedReader.readLine()) != null) {
                // A plain split with no quote handling: a comma inside a quoted field splits it,
                // and trailing empty fields are kept, so "a,b,," gives four values.
                String[] values = line.split(DELIMITER, -1);
                // Lists.transform returns a lazy view that reruns trim on every access. Copying it
                // into an ArrayList at the next step trims each value once and yields an
                // independent, modifiable row.
                List<String> valuesList = Lists.transform(Arrays.asList(values), new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        if (input == null) {
                            return null;
                        }
                        return input.trim();
                    }
                });
                List<String> valuesSet = new ArrayList<>(valuesList);
                lines.add(valuesSet);
            }
            csvBufferedReader.close();
        } catch (IOException e) {
            LOG.error("Can not parse file: " + e.getMessage(), e);
            // Throwables.propagate wraps the checked IOException in a RuntimeException, since
            // neither interface method declares IOException.
            throw Throwables.propagate(e);
        }
        LOG.info("Csv Parser completed operation: reading all lines");
        return lines;
    }

    @Override
    public List<String> readHeader(BufferedReader csvBufferedReader) {

        LOG.info("Csv Parser starts operation: reading header");
        List<String> header = new ArrayList<>();
        try {
            String line = csvBufferedReader.readLine();
            if (line != null) {
                // Empty input leaves the header as an empty list. Header values keep their
                // surrounding spaces, unlike rows from readAllLines.
                header = new ArrayList<String>(Arrays.asList(line.split(DELIMITER, -1)));
            }
            csvBufferedReader.close();
        } catch (IOException e) {
            LOG.info("Can't parse header form file: " + e.getMessage(), e);
            throw Throwables.propagate(e);
        }
        LOG.info("Csv Parser completed operation: reading header");
        return header;
    }

}
