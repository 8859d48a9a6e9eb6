/*
 * Declares one method, get, that returns a value of type T.
 */
package com.lanteno.common.utils;

public interface LazyGetter<T> {
    T get();
}
