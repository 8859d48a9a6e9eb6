/*
 * Command-line entry point that reads a text file of storage references, one per line, and passes
 * each reference that parses to a SpectrumPrecalculationService built over a working folder. The
 * arguments are checked first, and the working folder is created if it is missing. The file is
 * then read line by line. A line that fails to parse is logged and skipped, so one bad line does
 * not stop the run.
 */
package com.lanteno.app;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.services.SpectrumPrecalculationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class S3SpectrumCalculator {

    private static final Logger LOGGER = Logger.getLogger(S3SpectrumCalculator.class);

    public static void main(String[] args) throws FileNotFoundException {
        // Arguments after the first two are ignored; fewer than two fails before any file is
        // touched.
        if (args.length < 2) {
            throw new IllegalArgumentException("Not enough arguments. Expected arguments: <source file> <working folder>");
        }
        String sourceFilePath = args[0];
        String tempFolderPath = args[1];

        File sourceFile = new File(sourceFilePath);
        // A path that names a directory is rejected the same way as a missing path.
        if (!sourceFile.exists() || sourceFile.isDirectory()) {
            throw new IllegalArgumentException("Cannot find function list file at: " + sourceFile.getAbsolutePath());
        }

        File tempFolder = new File(tempFolderPath);
        if (!tempFolder.exists()) {
            // mkdirs also creates missing parent folders; a false result aborts the run.
            boolean result = tempFolder.mkdirs();
            if (!result) {
                throw new RuntimeException("Cannot create temp folder at: " + tempFolder.getAbsolutePath());
            }
        } else if (!tempFolder.isDirectory()) {
            // An existing path that is a regular file cannot serve as the working folder.
            throw new RuntimeException("Cannot create temp folder at: " + tempFolder.getAbsolutePath());
        }

        LOGGER.info("Processing MS1 functions from file: " + sourceFile.getAbsolutePath() + " within temp folder: " + tempFolder.getAbsolutePath());

        SpectrumPrecalculationService service = new SpectrumPrecalculationService(tempFolder, true);

        Scanner scanner = new Scanner(sourceFile);
        while (scanner.hasNextLine()) {
            String ms1FunctionRef = scanner.nextLine();

            // Any exception from parsing, not only a format error, leaves this null, and the check
            // below then skips the line.
            CloudStorageItemReference ms1FunctionReference = null;

            try {
                ms1FunctionReference = CloudStorageItemReference.parseFileReference(ms1FunctionRef);
            } catch (Exception e) {
                LOGGER.warn("Cannot parse reference to S3: " + ms1FunctionRef + ". Skipping.");
            }

            if (ms1FunctionReference != null) {
                // Exceptions thrown here are not caught, so a failure on one reference ends the
                // whole loop.
                service.precalculateAndUploadSpectrums(ms1FunctionReference);
            }
        }
    }

}
