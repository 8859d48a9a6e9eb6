/*
 * Pairs a long id with a list of values, and bases equality, hashing and printing on both.
 */
package com.lanteno.common.utils;

import java.util.ArrayList;
import java.util.List;

public class Record {

    private final long id;
    private final List<?> recordData;

    public Record(long id, List<?> data) {
        this.id = id;
        this.recordData = data;
    }

    public long getId() {
        return id;
    }

    public List<Object> getData() {
        // Returns a new ArrayList, so callers can add or remove items without changing the stored
        // list.
        return new ArrayList<Object>(recordData);
    }

    public int size() {
        // Counts the id as one more field: three data values give 4.
        return recordData.size() + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Record record = (Record) o;

        if (id != record.id) return false;
        if (recordData != null ? !recordData.equals(record.recordData) : record.recordData != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its halves, then mixes in the list's hash.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (recordData != null ? recordData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", recordData=" + recordData +
                '}';
    }
}
