/*
 * Walks a folder recursively, writing an explicit entry for each subfolder and copying each file's
 * bytes into its own entry; names grow by one folder name and a slash per level. Unzipping
 * resolves each entry under the destination, checks that it stays inside, and then creates it as a
 * folder or writes it as a file. Streams close through try-with-resources, including on failure.
 */
package com.lanteno.common.io;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder with all its subfolders into one file, and unzips such a file into a folder.
 * Entry names are relative to the zipped folder.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    public static void zipDirectory(File directory, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            addDirectory(out, directory, "");
        }
    }

    private static void addDirectory(ZipOutputStream out, File directory, String prefix) throws IOException {
        // listFiles returns null when the folder cannot be read, and this becomes an IOException
        // instead of the folder being skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("Cannot list folder: " + directory.getAbsolutePath());
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Folder entries end in a slash, which is how ZipEntry.isDirectory recognises them
                // when unzipping; an empty folder survives only through this entry.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addDirectory(out, file, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    ByteStreams.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    public static void unzipDirectory(String zipFile, String destinationDirectory) throws IOException {
        File destination = new File(destinationDirectory);
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destination, entry.getName());
                String destinationPath = destination.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve .. and links, so an entry named ../x under /d yields /x,
                // which neither equals /d nor starts with /d/, and it is refused; the separator
                // suffix also stops /dx from passing as inside /d.
                if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come before its folder entry, so parent folders are created
                // before each file is opened.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    ByteStreams.copy(in, out);
                }
            }
        }
    }
}
