/*
 * Wraps a data cube version number. Both create() and createLatest() go through the no-argument
 * constructor and so give version 2, while create(long) accepts any value unchecked.
 */
package com.lanteno.analysis.datacube;

public class DataCubeVersion {

    private final long version;

    // latest version
    private DataCubeVersion() {
        this.version = 2;
    }

    private DataCubeVersion(long version) {
        this.version = version;
    }

    public static DataCubeVersion create() {
        return new DataCubeVersion();
    }

    public static DataCubeVersion create(long version) {
        return new DataCubeVersion(version);
    }

    public static DataCubeVersion createLatest() {
        return new DataCubeVersion();
    }

    /**
     * @return the version for {@link com.lanteno.analysis.datacube.DataCube}.
     */
    public long getVersion() {
        return version;
    }
}
