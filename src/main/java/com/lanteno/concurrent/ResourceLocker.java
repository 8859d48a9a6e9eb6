/*
 * Contract for path-keyed locks: try to acquire, query status, or wait.
 */
package com.lanteno.concurrent;

public interface ResourceLocker {

    Lock acquireLock(String resourcePath);

    boolean isLocked(String resourcePath);

    void waitFor(String resourcePath, long waitTimeoutMillis);
}
