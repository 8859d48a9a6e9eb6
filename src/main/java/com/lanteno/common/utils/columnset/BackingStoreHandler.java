/*
 * Contract for sources that append rows into a BasicDataTable through fill, expose a name and
 * release resources through close.
 */
package com.lanteno.common.utils.columnset;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

public interface BackingStoreHandler {

    BasicDataTable getSourceDataTable();

    void setSourceDataTable(BasicDataTable value);

    <T> void fill();

    String getName();

    void close() throws Exception;


}
