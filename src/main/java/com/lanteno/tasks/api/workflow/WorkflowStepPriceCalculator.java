/*
 * Turns a step duration in milliseconds and an hourly price into a whole price of at least 1.
 */
package com.lanteno.tasks.api.workflow;

import org.apache.log4j.Logger;

public class WorkflowStepPriceCalculator {
    private static final Logger LOG = Logger.getLogger(WorkflowStepPriceCalculator.class);

    public static long calculate(long taskDuration, long pricePerHour) {
        LOG.info("Calculating workflow step price using next values: "
                        + "duration=" + taskDuration + ", "
                        + "price=" + pricePerHour
        );
        // Multiplies the fraction of an hour by the rate and truncates: 5,400,000 ms is 1.5 h, so
        // at 3 per hour the 4.5 becomes 4.
        long total = (long) (millisToHours(taskDuration) * pricePerHour);
        // Any result below 1 is raised to 1, including results from a zero or negative duration or
        // a rate of 0.
        if (total < 1) {
            total = 1;
        }
        return total;
    }

    private static double millisToHours(long millis) {
        return millis / ((double) 1000 * 60 * 60);
    }

}
