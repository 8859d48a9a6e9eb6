/*
 * Package-private DataCubeException subtype thrown by this package's code, such as
 * IdentityDataContainer. It takes a message, a cause, or both.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.lanteno.analysis.datacube.DataCubeException;

class DataCubeDBException extends DataCubeException {

    DataCubeDBException(String message) {
        super(message);
    }

    DataCubeDBException(String message, Exception e) {
        super(message, e);
    }

    DataCubeDBException(Exception exception){
        super(exception);
    }
}
