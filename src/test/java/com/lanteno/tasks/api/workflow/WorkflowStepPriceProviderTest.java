/*
 * Checks that the hourly price is read from an environment variable. The test runs this class's
 * main in a child JVM with the variable set, because a running JVM cannot change its own
 * environment.
 */
package com.lanteno.tasks.api.workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkflowStepPriceProviderTest {

    /** Run in a child JVM that has WORKFLOW_STEP_PRICE set: prints the charge for 90 minutes. */
    public static void main(String[] args) {
        // 90 minutes is 5,400,000 milliseconds.
        System.out.print(WorkflowStepPriceCalculator.calculate(90 * 60 * 1000, WorkflowStepPriceProvider.getPricePerHour()));
    }

    @Test
    void priceComesFromTheEnvironment() throws Exception {
        // The child JVM is the same java binary with the same class path, running this class's
        // main.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), WorkflowStepPriceProviderTest.class.getName());
        // Sets the price to 10 per hour.
        builder.environment().put(WorkflowStepPriceProvider.PRICE_ENVIRONMENT_VARIABLE_NAME, "10");
        Process process = builder.start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // Exit code 0 shows that main finished without throwing.
        assertEquals(0, process.waitFor());
        // At 10 per hour, 1.5 hours costs 15, and that is the whole output of the child process.
        assertEquals("15", out);
    }
}
