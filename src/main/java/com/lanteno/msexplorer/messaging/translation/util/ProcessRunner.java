/*
 * Runs an external command, printing each stdout line to the console and turning any stderr output
 * into a RuntimeException thrown back to the caller. Each public entry point builds a
 * ProcessBuilder and passes it to runProcess. runProcess starts the process and two StreamGobbler
 * threads, one per stream, and each thread feeds every line, prefixed with its type label, to an
 * OutputHandler. The IgnoringErrors variants merge stderr into stdout, so stderr lines are printed
 * instead of raising. The exit status from waitFor is never read; only text on stderr decides
 * failure.
 */
package com.lanteno.msexplorer.messaging.translation.util;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessRunner {
    private final static Logger LOGGER = Logger.getLogger(ProcessRunner.class);

    /**
     * Without redirection, any line written to stderr, even a warning, makes this method throw
     * once the process and the error reader have finished.
     */
    public static void runCommand(List<String> commands) throws IOException, InterruptedException {
        LOGGER.debug("Running the command ignoring errors: " + Joiner.on(" ").join(commands));
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        runProcess(processBuilder);
    }

    /**
     * This command ignores errors so if the process that has been started has finished with the error, this won't be propagated by this method.
     */
    public static void runCommandIgnoringErrors(List<String> commands) throws IOException, InterruptedException {
        LOGGER.debug("Running the command ignoring errors: " + Joiner.on(" ").join(commands));
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        // With the streams merged, the error stream is empty, so the throwing handler never runs
        // and error text is printed with the PROCESS STD prefix.
        processBuilder.redirectErrorStream(true);
        runProcess(processBuilder);
    }

    public static void runCommandIgnoringErrors(String... commands) throws IOException, InterruptedException {
        LOGGER.debug("Running the command ignoring errors: " + Joiner.on(" ").join(commands));
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        processBuilder.redirectErrorStream(true);
        runProcess(processBuilder);
    }

    public static void runCommand(String... commands) throws IOException, InterruptedException {
        LOGGER.debug("Running the command: " + Joiner.on(" ").join(commands));
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        runProcess(processBuilder);
    }

    private static void runProcess(ProcessBuilder processBuilder) throws IOException, InterruptedException {
        Process process = processBuilder.start();
        StreamGobbler errorGobbler = getErrorStream(process);
        StreamGobbler stdoutGobbler = getOutputStream(process);
        errorGobbler.start();
        stdoutGobbler.start();
        // The process exit is awaited, then the error gobbler, so that the first error its handler
        // threw reaches the caller; the stdout gobbler is not joined, so output may still be
        // printing after this returns.
        process.waitFor();
        errorGobbler.join();
        // Thread.join makes the gobbler's write to error visible here. For example, a child that
        // writes "warn: x" to stderr produces "Error calling the process: ERROR> warn: x".
        if (errorGobbler.error != null) throw errorGobbler.error;
    }

    private static StreamGobbler getOutputStream(final Process process) {
        return new StreamGobbler(process.getInputStream(), "PROCESS STD", new OutputHandler() {
            @Override
            public void handle(String toSout) {
                System.out.println(toSout);
            }
        });
    }

    private static StreamGobbler getErrorStream(final Process process) {
        return new StreamGobbler(process.getErrorStream(), "ERROR", new OutputHandler() {
            @Override
            public void handle(String string) {
                // Kept by the gobbler, which reads on, and rethrown to the caller of runCommand.
                throw new RuntimeException("Error calling the process: " + string);
            }
        });
    }

    private static interface OutputHandler {
        void handle(String output);
    }

    private static class StreamGobbler extends Thread {
        private final InputStream is;
        private final String type;
        private final OutputHandler handler;
        /**
         * Holds only the first handler failure; later ones are dropped. This thread writes it, and
         * runProcess reads it after join.
         */
        private RuntimeException error;

        private StreamGobbler(InputStream is, String type, OutputHandler handler) {
            this.is = is;
            this.type = type;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                // Reading goes on after the handler throws, so the stream keeps being drained
                // until end of input.
                while ((line = br.readLine()) != null)
                    try {
                        handler.handle(type + "> " + line);
                    } catch (RuntimeException e) {
                        if (error == null) error = e;
                    }
            } catch (IOException ioe) {
                // A read failure ends only this reader; it is printed and never reaches the
                // caller.
                ioe.printStackTrace();
            }
        }
    }
}
