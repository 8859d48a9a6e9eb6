/*
 * Runs sh commands through ProcessRunner. The first test checks that both call forms return only
 * after the command has written its marker file. The second checks that a failing command raises a
 * RuntimeException whose message comes from its first stderr line, even when stderr is large.
 */
package com.lanteno.msexplorer.messaging.translation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRunnerTest {

    @Test
    void commandRunsToItsEndInPlainAndIgnoringErrorsForms(@TempDir Path dir) throws Exception {
        File plain = dir.resolve("plain.txt").toFile();
        File ignoring = dir.resolve("ignoring.txt").toFile();

        // The sleep comes before the write: if runCommand returned before the process ended, the
        // file would be missing when it is read below.
        ProcessRunner.runCommand("sh", "-c", "sleep 0.3; echo done > " + plain);
        // Output on stderr does not make this form throw.
        ProcessRunner.runCommandIgnoringErrors(Arrays.asList("sh", "-c", "echo oops >&2; sleep 0.3; echo done > " + ignoring));

        assertEquals("done\n", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
        assertEquals("done\n", new String(Files.readAllBytes(ignoring.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void failingCommandThrowsAfterItEndsEvenWithLargeStderr(@TempDir Path dir) {
        File end = dir.resolve("end.txt").toFile();
        // 400 KiB of stderr can fill a pipe. If it were not read while the process runs, the child
        // could block, and the 20-second preemptive timeout would fail the test.
        RuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(RuntimeException.class,
                () -> ProcessRunner.runCommand("sh", "-c", "echo boom >&2; yes oops | head -c 409600 >&2; echo done > " + end + "; exit 3")));
        // Only the first stderr line appears in the message, after the "ERROR> " prefix.
        assertEquals("Error calling the process: ERROR> boom", e.getMessage());
        // The marker shows the command got past the large stderr write and ran to its exit 3.
        assertTrue(end.exists());
    }
}
