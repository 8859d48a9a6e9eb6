/*
 * Turns a query's matrix selection into an optional name set and copies stored attributes onto a
 * data cube.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubeQuery;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedMap;

public class PersisterHelper {
    /**
     * Absent means read every matrix; an empty set means the query named none; otherwise the
     * query's own set is returned.
     */
    public static Optional<Set<String>> getMatricesToRead(DataCubeQuery query) {
        Optional<Set<String>> matricesToRead;
        boolean readAllMatrices = query.isReadAllMatrices();
        if (readAllMatrices) {
            matricesToRead = Optional.absent();
        } else {
            if (query.getMatrices() == null) {
                matricesToRead = Optional.of(Sets.<String>newHashSet());
            } else {
                matricesToRead = Optional.of(query.getMatrices());
            }
        }
        return matricesToRead;
    }

    public static void setDataCubeAttributes(SortedMap<String, Serializable> attributes, DataCube dataCube) {
        // A null or empty map leaves the cube unchanged; keys are visited in the map's sorted
        // order, so setAttribute runs in key order.
        if (attributes != null && attributes.size() > 0) {
            for (String attributeName : attributes.keySet()) {
                Serializable serializable = attributes.get(attributeName);
                dataCube.setAttribute(attributeName, serializable);
            }
        }
    }

}
