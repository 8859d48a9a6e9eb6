package com.lanteno.analysis.datacube.internal;

import java.io.File;
import java.io.IOException;

/**
 * Writes and reads the view indexes (display order of the rows) of a data cube.
 */
public interface DataCubeSortingDataHandler {

    void writeSortingData(File targetFile, SortingData sortingData) throws IOException;

    SortingData readSortingData(File targetFile) throws IOException;

    class SortingData {
        /**
         * Null when the cube has no view order.
         */
        public final int[] viewIndexes;

        /**
         * The array is held as given; {2, 0, 1} shows stored row 2 first.
         */
        public SortingData(int[] viewIndexes) {
            this.viewIndexes = viewIndexes;
        }
    }
}
