/*
 * Holds one byte array behind a private monitor, so a value set on one thread is seen by present
 * and get on another.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

public class LazyRawResultHolder {

    private byte[] result;
    private final Object resultMonitor = new Object();

    public boolean present() {
        synchronized (resultMonitor) {
            return result != null;
        }
    }

    /**
     * Setting null makes present report false again.
     */
    public void set(byte[] value) {
        synchronized (resultMonitor) {
            result = value;
        }
    }

    public byte[] get() {
        synchronized (resultMonitor) {
            return result;
        }
    }
}
