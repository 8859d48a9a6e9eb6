/*
 * Treats each accepted URI as a local file path.
 */
package com.lanteno.common.io.impl;

import com.lanteno.common.io.api.FileOperationHandler;

import java.io.File;

public class LocalFileOperationHandler implements FileOperationHandler {

    @Override
    public boolean accept(String uri) {
        // Rejects null and http: URLs naming the S3 host; https: ones still pass.
        return !(uri == null || (uri.contains(AMAZON_S3_HOSTNAME) && uri.startsWith(HTTP_PROTOCOL_PREFIX)));
    }

    @Override
    public File readFile(String uri) {
        return new File(uri);
    }

}
