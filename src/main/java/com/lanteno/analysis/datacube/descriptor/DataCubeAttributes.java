/*
 * Holds a cube's named attributes in a TreeMap, so keys iterate sorted; the constructor copies the
 * given map's entries and treats null as empty.
 */
package com.lanteno.analysis.datacube.descriptor;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.SortedMap;

public class DataCubeAttributes {

    public SortedMap<String, Serializable> values = Maps.newTreeMap();

    public DataCubeAttributes(SortedMap<String, Serializable> attributes) {
        if(attributes != null){
            values.putAll(attributes);
        }
    }

    DataCubeAttributes() {}
}
