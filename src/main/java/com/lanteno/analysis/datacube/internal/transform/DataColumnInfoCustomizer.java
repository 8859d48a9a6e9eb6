package com.lanteno.analysis.datacube.internal.transform;

import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;

import java.io.Serializable;
import java.util.SortedMap;

/**
 * Names and describes the table column made from one column of a cube sheet, when a cube is
 * transformed into a single data container.
 *
 * @param <ColType> annotation entity type of the cube's columns
 */
public interface DataColumnInfoCustomizer<ColType extends AnnotationEntity> {

    /**
     * @param columnEntity the annotation entity of the cube column
     * @param matrixName   the name of the sheet the values come from
     */
    DataColumnInfo generateColumnName(ColType columnEntity, String matrixName);

    /**
     * Name and description are fixed; only the attributes map can change after construction.
     */
    class DataColumnInfo {
        private final String name;
        private final String description;
        /**
         * Copied onto the generated column.
         */
        private final SortedMap<String, Serializable> attributes = Maps.newTreeMap();

        public DataColumnInfo(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the live map: callers add attributes through it, and it stays sorted by key.
         */
        public SortedMap<String, Serializable> getAttributes() {
            return attributes;
        }
    }
}
