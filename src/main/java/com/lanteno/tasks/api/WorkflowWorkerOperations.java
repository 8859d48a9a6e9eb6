package com.lanteno.tasks.api;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.CharSink;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.common.io.FileOperations;
import com.lanteno.tasks.api.workflow.input.ProteinSearchTask;
import com.lanteno.tasks.api.workflow.model.SearchParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 *
 * Common worker operations often used in real workers.
 *
 *
 */
public class WorkflowWorkerOperations {

    /**
     * Special float values (NaN, infinities) are allowed; plain Gson would throw on them during
     * serialization.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private static final Logger LOG = Logger.getLogger(WorkflowWorkerOperations.class);

    public static boolean isFileNotEmpty(File fileToValidate) {
        // A zero-length file, a directory or a missing path all return false; only the true case
        // is logged.
        if (fileToValidate.isFile() && fileToValidate.exists() && fileToValidate.length() != 0) {
            LOG.info(fileToValidate.getName() + " is not empty: " + fileToValidate.getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drains the stream on its own thread so that a child process does not block on a full output
     * pipe. Chunks are read 64 bytes at a time and decoded with the platform charset, so a
     * multi-byte character can be split across log lines.
     */
    public static void logProcessInputStream(final InputStream inputStream){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override public void run() {
                try {

                    byte[] buffer = new byte[64];

                    int bytesRead = inputStream.read(buffer);

                    while (bytesRead > 0) {
                        String output = new String(buffer, 0, bytesRead);
                        LOG.info("Executing command: " + output);
                        bytesRead = inputStream.read(buffer);
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });
        // Lets the single thread end once reading finishes; the call returns right away without
        // waiting.
        executorService.shutdown();
    }

    /**
     * Like logProcessInputStream, but accumulates all output and destroys the process once any
     * error word appears anywhere in the text so far. That includes words split across 64-byte
     * chunks.
     */
    public static void logProcessErrorInputStreamAndStopWithErrorWords(final InputStream inputStream, final Process process, final Set<String> errorWords, final Optional<CharSink> charSinkOptional){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override public void run() {
                try {

                    byte[] buffer = new byte[64];

                    int bytesRead = inputStream.read(buffer);

                    final StringBuilder allErrorMessages = new StringBuilder();

                    while (bytesRead > 0) {
                        String output = new String(buffer, 0, bytesRead);
                        allErrorMessages.append(output);

                        // save to the optional file;
                        if (charSinkOptional.isPresent()){
                            // Each chunk is written through the sink as it arrives; if the sink
                            // opens per write, its write mode decides whether earlier chunks
                            // survive.
                            charSinkOptional.get().write(output);
                        }

                        for(String errorWord : errorWords){
                            if (allErrorMessages.toString().contains(errorWord)){
                                LOG.info("Found process top word: " + errorWord);
                                LOG.error("Error during executing command: " + output);
                                LOG.error("Trying to stop process...");
                                // The process is destroyed before throwing, because the thrown
                                // exception stays inside the executor's Future, which is dropped,
                                // so no caller sees it.
                                process.destroy();
                                LOG.error("Throwing an exception to propagate..");
                                throw new RuntimeException("Process has failed with message: " + output);
                            }
                        }

                        bytesRead = inputStream.read(buffer);

                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Logs the failure with task and stack trace and returns a one-line summary, e.g. ", details:
     * d, reason:msg, stacktrace: ..." or "reason:msg, stacktrace: ..." when there are no details.
     */
    public static String logErrorMessageAndTransformItToString(Logger logger, ProteinSearchTask input, Throwable e, Optional<String> detailsOptional){
        String optionalDetailsPart = detailsOptional.isPresent() ? ", details: " + detailsOptional.get() : "";
        logger.error(input.className + " has failed for proteinSearch: " + input.proteinSearch + optionalDetailsPart);
        logger.error("Exception: " + e.getMessage(), e);
        logger.error("Exception thrown during execution: " + input);
        final String stackTrace = ExceptionUtils.getStackTrace(e);
        logger.info("StackTrace: " + stackTrace);
        return optionalDetailsPart + (detailsOptional.isPresent() ? ", " : "") + "reason:" + e.getMessage() +", stacktrace: " + stackTrace;
    }

    /**
     * Creates temp dir inside base temp dir, e.g. : System.getProperty("java.io.tmpdir")/maxq_tpb-47044-169047602.
     *
     *
     * @param tempFolderName
     *              - base name of created folder
     * @param addTimeInMlsSuffix
     *              - if true then string concatenation of current time in milsec appended as suffix
     * @return a new created temp dir or existing one
     *
     * @see FileOperations#createFileInRootTempFolder(String)
     */
    public static File getWorkerTempDir(String tempFolderName, boolean addTimeInMlsSuffix) {
        // Without the suffix, repeated calls with the same name return the same directory, which
        // may still hold earlier files.
        String filename = tempFolderName;
        if (addTimeInMlsSuffix) {
            filename += "-" + System.currentTimeMillis();
        }
        File tempFolder = FileOperations.createFileInRootTempFolder(filename);
        if (!tempFolder.exists()) {
            // The mkdirs result is not checked, so the returned directory may not exist if
            // creation failed.
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Create new file from given object in a given temp dir and upload this file to a remote storage.
     *
     * @param tempDir where file is converted and stored
     * @param object which will be converted into json and uploaded to cloud storage
     * @param fileName give file name
     *
     * @return reference entity which can be then used to download this item
     * @see CloudStorageItemReference
     * @see WorkflowWorkerOperations#downloadAndConvertToItem(File, CloudStorageItemReference, Type)
     */
    public static <T> CloudStorageItemReference convertToJsonAndUpload(File tempDir, T object, CloudStorageItemReference referencePrefix, String fileName) {
        // Only IOException is wrapped here; unchecked errors from the upload propagate unchanged.
        try{
            LOG.info("Converting item to json and its upload started, object class: " + object.getClass());
            final File tempFile = new File(tempDir, fileName + ".json");
            // An existing file is removed first, because writeToFileAsJson appends and would
            // otherwise concatenate two JSON documents.
            if (tempFile.exists()){
                FileOperations.cleanupFile(tempFile);
            }
            writeToFileAsJson(tempFile, object);

            // The remote key is the prefix's child named by fileName, without the ".json" suffix
            // used locally.
            final CloudStorageItemReference ref = referencePrefix.childReference(fileName);
            CloudStorageFactory.service().uploadToCloud(tempFile, ref.getBucket(), ref.getKey());
            // The local copy is deleted only after a successful upload; on failure it stays in
            // tempDir.
            FileOperations.cleanupFile(tempFile);
            return ref;
        } catch (IOException e) {
            final String errorMessage = "Converting item to json and its upload failed: " + e.getMessage();
            LOG.error(errorMessage, e);
            throw new RuntimeException(e.getMessage(), e);

        }
    }

    /**
     * Downloads a remote json item to local temp dir and then converts content of this json into object.
     *
     *
     * @param tempDir
     *              where file is converted and stored
     * @param remoteRef
     *              remote reference entity describes this item
     * @param typeToConvert
     *               type into which downloaded item content is parsed and converted
     * @return a converted java object
     * @see CloudStorageItemReference
     * @see WorkflowWorkerOperations#convertToJsonAndUpload(File, Object, CloudStorageItemReference, String)
     */
    public static <T> T downloadAndConvertToItem(File tempDir, CloudStorageItemReference remoteRef, Type typeToConvert) {
        // A millisecond timestamp keeps file names apart, but two calls in the same millisecond
        // into the same directory would share one.
        File tempFile = new File(tempDir, "download_and_convert_file_" + System.currentTimeMillis());

        final File resultFile;
        resultFile = CloudStorageFactory.service().readFromCloud(remoteRef, tempFile);

        try {
            return readFromFileAsJson(typeToConvert, resultFile);
        } catch (Exception e) {
            final String errorMessage = "download and parse from json failed, reference: " + remoteRef + ", message: " + e.getMessage();
            LOG.error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        } finally {
            // The downloaded file is always removed, whether parsing succeeded or not.
            FileOperations.cleanupFile(resultFile);
        }
    }

    public static <T> T readFromFileAsJson(Type typeToConvert, File jsonFile) throws FileNotFoundException {
        // The FileReader is closed after parsing and uses the platform charset, not UTF-8. A missing
        // file throws FileNotFoundException.
        FileReader reader = new FileReader(jsonFile);
        try {
            return GSON.fromJson(reader, typeToConvert);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LOG.warn(e.getMessage(), e);
            }
        }
    }

    public static <T> File writeToFileAsJson(File targetFile, T object) throws IOException {
        // Opened in APPEND mode: callers must make sure the target is absent or empty, or the
        // output is not valid JSON.
        CharSink charSink = Files.asCharSink(targetFile, StandardCharsets.UTF_8, FileWriteMode.APPEND);
        Writer writer = charSink.openBufferedStream();

        try {
            GSON.toJson(object, writer);
        } catch (JsonIOException e) {
            throw Throwables.propagate(e);
        } finally {
            writer.close();
        }

        return targetFile;
    }

    /**
     * Converts an object to string applying json conversion to it.
     *
     * @param object which is converted to json
     * @return object as string json string
     *
     * @see WorkflowWorkerOperations#readItemFromJson(String, Class)
     */
    public static <T> String asJsonString(T object) {
        return GSON.toJson(object);
    }

    /**
     * Parses json string to a java object
     *
     * @return object parsed from json
     * @see WorkflowWorkerOperations#asJsonString(Object)
     */
    public static <T> T readItemFromJson(String jsonString, Class<T> resultType) {
        return GSON.fromJson(jsonString,  resultType);
    }


    /**
     * Fails with NullPointerException if the key is missing or the value is not an integer; e.g.
     * "12" gives 12, "12.5" fails.
     */
    public static int extractIntParam(final SearchParams searchParams, String paramKey){
        final Map<String, String> pluginParams = searchParams.pluginParams;
        String value = pluginParams.get(paramKey);
        Preconditions.checkNotNull(value, "%s param is not specified", paramKey);
        Integer parsedValue = Ints.tryParse(value);
        Preconditions.checkNotNull(parsedValue, "%s param cannot be parsed as integer, string value: %s", paramKey, value);
        return parsedValue;
    }

    /**
     * Same rules as extractIntParam; Doubles.tryParse accepts forms such as "1e3", which gives
     * 1000.0.
     */
    public static double extractDoubleParam(final SearchParams searchParams, String paramKey){
        final Map<String, String> pluginParams = searchParams.pluginParams;
        String value = pluginParams.get(paramKey);
        Preconditions.checkNotNull(value, "%s param is not specified", paramKey);
        Double parsedValue = Doubles.tryParse(value);
        Preconditions.checkNotNull(parsedValue, "%s param cannot be parsed as double, string value: %s", paramKey, value);
        return parsedValue;
    }

}
