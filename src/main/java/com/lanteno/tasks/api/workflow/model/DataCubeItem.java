/*
 * Lets a data cube entry expose its per-file values, each one a file id paired with a value of
 * type T.
 */
package com.lanteno.tasks.api.workflow.model;

import java.util.Set;

public interface DataCubeItem<T> {

    Set<FileDataCubeItem<T>> getFiles();

    class FileDataCubeItem<T> {

        public FileDataCubeItem(long fileId, T value) {
            this.fileId = fileId;
            this.value = value;
        }

        FileDataCubeItem() {
        }

        public long fileId;

        public T value;
    }
}
