package com.lanteno.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetricTypeTest {

    @Test
    void euclideanDistanceOfTwoShortVectors() {
        Metric.MetricResult result = MetricType.EUCLIDEAN_DISTANCE.getMetric()
                .applyMetric(new float[]{0f, 0f, 1f}, new float[]{3f, 4f, 1f});
        // sqrt(3^2 + 4^2 + 0^2) = 5
        assertEquals(5f, result.m_value, 1e-6f);
        assertEquals(3, result.m_nrValidPointPairs);
        // no valid pair gives the invalid value, NaN, not the distance 0 of identical vectors
        assertTrue(Float.isNaN(MetricType.EUCLIDEAN_DISTANCE.getMetric().applyDistance(new float[]{Float.NaN, 1f}, new float[]{2f, Float.NaN})));
    }

    @Test
    void metricsChosenByLabelWithoutMasks() {
        float[] x = {1f, 2f, 3f, 4f}, y = {2f, 4f, 6f, 9f};
        // Pearson: r = 11.5 / sqrt(5 * 26.75) = 0.99438 (sums: x 10, y 21, xy 64, xx 30, yy 137); Spearman: same ranks, 1
        assertEquals(0.99438f, MetricType.fromString("Pearson Correlation").getMetric().applyMetric(x, y).m_value, 1e-4f);
        assertEquals(1f, MetricType.fromString("Spearman Correlation").getMetric().applyMetric(x, y).m_value, 1e-6f);
        // cosine 64 / sqrt(30 * 137); a correlation's distance is 1 - correlation
        assertEquals(64f / (float) Math.sqrt(30 * 137), MetricType.COSINE_CORRELATION.getMetric().applyMetric(x, y).m_value, 1e-6f);
        assertEquals(1f - 0.99438f, MetricType.PEARSON_CORRELATION.getMetric().applyDistance(x, y), 1e-4f);
        // Manhattan: mean absolute difference (1 + 2 + 3 + 5) / 4
        assertEquals(2.75f, MetricType.MANHATTAN_DISTANCE.getMetric().applyDistance(x, y), 1e-6f);
        assertEquals(Metric.DISTANCE_METRIC, MetricType.MAXIMUM_DISTANCE.getMetric().metricType());
    }

    @Test
    void correlationsUseOnlyPairsValidInBothMasks() {
        // index 0 is masked out in y and index 3 in x: the pairs left, (1,2) (2,4) (3,6), are proportional
        float[] x = {5f, 1f, 2f, 3f, 100f}, y = {-7f, 2f, 4f, 6f, 0f};
        boolean[] maskX = {true, true, true, true, false}, maskY = {false, true, true, true, true};
        for (MetricType type : new MetricType[]{MetricType.PEARSON_CORRELATION, MetricType.SPEARMAN_CORRELATION,
                MetricType.COSINE_CORRELATION}) {
            Metric.MetricResult result = type.getMetric().applyMetric(x, maskX, y, maskY);
            assertEquals(1f, result.m_value, 1e-6f, type.labelValue());
            assertEquals(3, result.m_nrValidPointPairs, type.labelValue());
        }
        // Euclidean over the same pairs: sqrt(1 + 4 + 9)
        assertEquals((float) Math.sqrt(14), MetricType.EUCLIDEAN_DISTANCE.getMetric().applyDistance(x, maskX, y, maskY), 1e-6f);
    }

    @Test
    void distancesAndMeanKeepPairsWhoseMasksAreTrue() {
        // index 4 is masked out in x and index 2 in y: the pairs left are (1,2) (2,4) (4,6)
        float[] x = {1f, 2f, 3f, 4f, -8f}, y = {2f, 4f, -6f, 6f, 2f};
        boolean[] maskX = {true, true, true, true, false}, maskY = {true, true, false, true, true};
        Metric manhattan = MetricType.MANHATTAN_DISTANCE.getMetric(), maximum = MetricType.MAXIMUM_DISTANCE.getMetric();
        // Manhattan (1 + 2 + 2) / 3; Maximum max(1, 2, 2) = 2; mean of the kept x (1 + 2 + 4) / 3
        assertEquals(5f / 3f, manhattan.applyDistance(x, maskX, y, maskY), 1e-6f);
        assertEquals(2f, maximum.applyDistance(x, maskX, y, maskY), 1e-6f);
        assertEquals(7f / 3f, manhattan.mean(x, maskX, y, maskY), 1e-6f);
        // without masks: Maximum max(1, 2, 9, 2, 10) = 10; cosine 0 (2 + 8 - 18 + 24 - 16 = 0), distance 1 - 0
        assertEquals(10f, maximum.applyDistance(x, y), 1e-6f);
        assertEquals(1f, MetricType.COSINE_CORRELATION.getMetric().applyDistance(x, y), 1e-6f);
    }
}
