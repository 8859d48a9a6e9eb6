/*
 * Names the six metrics by display label. Each constant can create a new Metric instance of the
 * matching class.
 */
package com.lanteno.metric;

import java.io.Serializable;

public enum MetricType implements Serializable {
    PEARSON_CORRELATION("Pearson Correlation"),
    SPEARMAN_CORRELATION("Spearman Correlation"),
    COSINE_CORRELATION("Cosine Correlation"),
    EUCLIDEAN_DISTANCE("Euclidean Distance"),
    MANHATTAN_DISTANCE("Manhattan Distance"),
    MAXIMUM_DISTANCE("Maximum Distance");

    private final String label;

    MetricType(String label){
     this.label=label;
    }

    /**
     * Matching is exact and case-sensitive against the labels above. An unknown label or null
     * returns null.
     */
    public static MetricType fromString(String label) {
        MetricType[] values = values();
        for (MetricType msImageType : values) {
            if (msImageType.label.equals(label)) {
                return msImageType;
            }
        }

        return null;
    }

    /**
     * Each call builds a fresh instance. Every constant has a case, so none of the six returns
     * null.
     */
    public Metric getMetric(){
        Metric metric=null;
        switch (this){
            case PEARSON_CORRELATION:
                metric=new PearsonCorrelation();
                break;
            case COSINE_CORRELATION:
                metric=new CosineCorrelation();
                break;
            case SPEARMAN_CORRELATION:
                metric=new SpearmanCorrelation();
                break;
            case EUCLIDEAN_DISTANCE:
                metric=new EuclideanDist();
                break;
            case MANHATTAN_DISTANCE:
                metric=new ManhattanDistance();
                break;
            case MAXIMUM_DISTANCE:
                metric=new MaximumDistance();
                break;
        }
        return metric;
    }

    public String labelValue(){
        return label;
    }
}
