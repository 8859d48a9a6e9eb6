package com.lanteno.analysis.datacube.api;

import java.util.Set;

/**
 * Selects annotation columns of a data container by a set of criteria.
 */
public class DataContainerQuery {

    /**
     * Unordered; criteria compare by identity, so equal-looking ones both stay.
     */
    private final Set<DataContainerCriterion> query;

    public DataContainerQuery(Set<DataContainerCriterion> query) {
        this.query = query;
    }

    public Set<DataContainerCriterion> getQuery() {
        return query;
    }
}
