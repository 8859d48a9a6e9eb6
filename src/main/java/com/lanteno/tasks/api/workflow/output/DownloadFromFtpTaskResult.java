/*
 * Holds what a download step produced. That is either a list of stored file references or an error
 * message, depending on which constructor built it.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.util.ArrayList;
import java.util.List;

public class DownloadFromFtpTaskResult {

    public List<CloudStorageItemReference> downloadedFiles;
    public String errorMessage;

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public DownloadFromFtpTaskResult(List<CloudStorageItemReference> downloadedFiles) {
        this.downloadedFiles = downloadedFiles;
    }

    /**
     * Leaves downloadedFiles null, unlike the no-argument form.
     */
    public DownloadFromFtpTaskResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Starts with an empty list, so callers can add files without a null check.
     */
    public DownloadFromFtpTaskResult(){
        this.downloadedFiles = new ArrayList<>();
    }
}
