/*
 * Holds the outcome of a translation task: a list of storage references to translated files and at
 * most one error naming the file and message. The no-argument constructor gives an empty list and
 * no error. The error constructor gives an empty list plus the error. So the list alone does not
 * tell a failure apart from a run with no output; the error field does.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.util.LinkedList;
import java.util.List;

public class TranslationTaskResult {

    /**
     * Starts as an empty LinkedList; the getter returns this live list and the setter stores the
     * given list as is, so it can become null.
     */
    private List<CloudStorageItemReference> translatedFiles = new LinkedList<>();
    private TranslationTaskError translationError;

    public TranslationTaskResult() {
    }

    public TranslationTaskResult(TranslationTaskError translationError) {
        this.translationError = translationError;
    }

    public List<CloudStorageItemReference> getTranslatedFiles() {
        return translatedFiles;
    }

    public void setTranslatedFiles(List<CloudStorageItemReference> translatedFiles) {
        this.translatedFiles = translatedFiles;
    }

    public TranslationTaskError getTranslationError() {
        return translationError;
    }

    public void setTranslationError(TranslationTaskError translationError) {
        this.translationError = translationError;
    }

    @Override
    public String toString() {
        // Wraps the error's own toString output in single quotes.
        return "TranslationTaskResult{" +
                "translatedFiles=" + translatedFiles +
                ", translationError='" + translationError + '\'' +
                '}';
    }

    public static class TranslationTaskError {

        private String fileName;
        private String message;

        public TranslationTaskError() {
        }

        public TranslationTaskError(String fileName, String message) {
            this.fileName = fileName;
            this.message = message;
        }

        /**
         * This message-only form leaves fileName null, which toString prints as fileName=null.
         */
        public TranslationTaskError(String message) {
            this.message = message;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "TranslationTaskError{" +
                    "fileName=" + fileName +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
