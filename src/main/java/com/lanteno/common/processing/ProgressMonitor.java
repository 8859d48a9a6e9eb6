/*
 * Callback contract for reporting progress as a float, sending status messages and polling whether
 * the work should stop, with a ready-made no-op instance.
 */
package com.lanteno.common.processing;

public interface ProgressMonitor {
    /**
     * Interface fields are implicitly public static final. This shared stub ignores progress and
     * messages and always reports not cancelled, so work given it runs to completion.
     */
    static ProgressMonitor emptyStub = new ProgressMonitor() {
        @Override
        public void setProgress(float progress) {
        }

        @Override
        public void setMessage(String message) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    void setProgress(float progress);

    void setMessage(String message);

    boolean isCancelled();
}
