/*
 * Handle for a held resource lock, given up through release.
 */
package com.lanteno.concurrent;

public interface Lock {
    void release();
}
