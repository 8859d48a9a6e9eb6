/*
 * Carries an FTP source's URL and credentials, a target bucket with a path prefix, a set of file
 * masks and a recursive flag, as public fields with no behavior of their own. It extends
 * AbstractTask directly, not ProteinSearchTask.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.AbstractTask;

import java.util.Set;

public class DownloadFromFtpTask extends AbstractTask {

    public String url;
    public String username;
    public String password;
    public String targetBucket;
    public String bucketPathPrefix;
    public Set<String> fileMasks;
    public boolean recursive;

    public DownloadFromFtpTask(String url, String username, String password, String targetBucket, String bucketPathPrefix,
                               Set<String> fileMasks, boolean recursive) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.targetBucket = targetBucket;
        this.bucketPathPrefix = bucketPathPrefix;
        this.fileMasks = fileMasks;
        this.recursive = recursive;
    }

    @SuppressWarnings("UnusedDeclaration")
    public DownloadFromFtpTask() {
    }
}
