/*
 * Supplies a value on demand; the MSCache get and putIfAbsent overloads accept it as their value
 * provider.
 */
package com.lanteno.msdata.server.api;

public interface CacheEmptyCallback<V> {

    V provideValue();

}
