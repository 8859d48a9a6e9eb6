/*
 * Reads the hourly price from the WORKFLOW_STEP_PRICE environment variable and returns 0 when it
 * is not set.
 */
package com.lanteno.tasks.api.workflow;

import java.util.Map;

import org.apache.log4j.Logger;

public class WorkflowStepPriceProvider {
    public static final String PRICE_ENVIRONMENT_VARIABLE_NAME = "WORKFLOW_STEP_PRICE";
    /**
     * Logs under the WorkflowStepPriceCalculator category.
     */
    private static final Logger LOG = Logger.getLogger(WorkflowStepPriceCalculator.class);

    public static long getPricePerHour() {
        Map<String, String> env = System.getenv();
        String priceFromEnv = env.get(PRICE_ENVIRONMENT_VARIABLE_NAME);
        if (priceFromEnv == null) {
            LOG.warn("Can't find price environment variable. Return 0.");
            return 0;
        }
        // Long.valueOf throws NumberFormatException if the value is not a valid long, for example
        // when it is empty or contains spaces.
        return Long.valueOf(priceFromEnv);
    }
}
