/*
 * Serializable key type for MSCache that exposes its identity as a string through getId.
 */
package com.lanteno.msdata.server.api;

import java.io.Serializable;

public interface CacheId extends Serializable{

    String getId();
}
