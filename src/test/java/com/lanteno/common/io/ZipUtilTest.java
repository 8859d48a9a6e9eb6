/*
 * Zips a folder tree holding files, a subfolder and an empty folder, unzips it into a new folder
 * and compares the result with the original.
 */
package com.lanteno.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

    @TempDir
    Path dir;

    @Test
    void zipsFolderWithSubfolderAndUnzipsToSameTree() throws IOException {
        Files.createDirectories(dir.resolve("src/sub/empty"));
        Files.write(dir.resolve("src/top.txt"), "top".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("src/sub/inner.txt"), "inner".getBytes(StandardCharsets.UTF_8));
        // The zip goes beside src, not inside it, so the archive is not part of the tree being
        // zipped.
        File zip = dir.resolve("out.zip").toFile();

        ZipUtil.zipDirectory(dir.resolve("src").toFile(), zip);
        ZipUtil.unzipDirectory(zip.getPath(), dir.resolve("dest").toString());

        // Entries are relative to the zipped folder, so top.txt lands directly in dest, not under
        // dest/src.
        assertEquals("top", new String(Files.readAllBytes(dir.resolve("dest/top.txt")), StandardCharsets.UTF_8));
        assertEquals("inner", new String(Files.readAllBytes(dir.resolve("dest/sub/inner.txt")), StandardCharsets.UTF_8));
        assertEquals(true, Files.isDirectory(dir.resolve("dest/sub/empty")));
    }
}
