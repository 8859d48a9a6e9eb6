/*
 * A placeholder whose value is produced when get is called.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

public interface LazyReadResult<T> {

    public static interface Callback {
        public void onResultRequested();
    }

    T get();
}
