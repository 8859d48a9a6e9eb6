/*
 * Pairs a numeric id with a list of row values, held in final fields, and bases equality and
 * hashing on both.
 */
package com.lanteno.common.utils.columnset;

import java.util.ArrayList;
import java.util.List;

public class Record {
    private final long id;
    private final List<?> recordData;

    public Record(long id, List<?> recordData) {
        this.id = id;
        this.recordData = recordData;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns a fresh copy on each call, so changes to the result leave the held list untouched;
     * the elements themselves are shared.
     */
    public List<Object> getData() {
        return new ArrayList<Object>(recordData);
    }

 
    public int size() {
        return recordData.size() + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Record record = (Record) o;

        if (id != record.id) return false;
        // Lists compare by element order and content, so equal ids with values [1,2] and [2,1] are
        // unequal; two null lists count as equal.
        if (recordData != null ? !recordData.equals(record.recordData) : record.recordData != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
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
