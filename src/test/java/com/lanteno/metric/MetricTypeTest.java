package com.lanteno.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MetricTypeTest {

    @Test
    void euclideanDistanceOfTwoShortVectors() {
        Metric.MetricResult result = MetricType.EUCLIDEAN_DISTANCE.getMetric()
                .applyMetric(new float[]{0f, 0f, 1f}, new float[]{3f, 4f, 1f});
        // sqrt(3^2 + 4^2 + 0^2) = 5
        assertEquals(5f, result.m_value, 1e-6f);
        assertEquals(3, result.m_nrValidPointPairs);
    }
}
