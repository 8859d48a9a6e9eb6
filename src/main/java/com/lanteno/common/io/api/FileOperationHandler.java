/*
 * Contract for handlers that test whether they take a URI, then turn it into a File.
 */
package com.lanteno.common.io.api;

import java.io.File;

public interface FileOperationHandler {
    String AMAZON_S3_HOSTNAME = "s3.amazonaws.com";
    String HTTP_PROTOCOL_PREFIX = "http:";

    boolean accept(String uri);

    File readFile(String uri);
}
