package com.lanteno.analysis.datacube;

/**
 * Relation between two data cubes: 1 to N, 1 to 1 and so on.
 */
public enum DataCubeRelationType {
    /**
     * Example: table A STUDY(ID, name) and table B SAMPLE(ID,name,studyID) where studyID is connected
     * with STUDY as foreign key.
     */
    ONE_TO_MANY,

    /**
     * When column given is unique in both of data cubes, so it can be used for identification of each item in this column.
     * Example, table A: DB_ID,class and table B: DB_ID,name where values in DB_ID column is unique, e.g. {1,2,...,10}.
     */
    ONE_TO_ONE,

    /**
     * Полезно для хранения отношений многие-многие.
     */
    MANY_TO_MANY;
}
