/*
 * Runs the cloud storage service end to end against a local S3 bucket. It uploads a file and a
 * folder, then reads back whole objects, byte ranges and folders, lists a prefix and deletes. A
 * second test points the S3 handler's client at an in-process HTTP server that cuts every odd
 * response short. This shows that the HTTP reads recover from a truncated body and still return
 * the object exactly once. findFile locates a downloaded file by name anywhere under the target
 * folder, since the test only checks content, not layout.
 */
package com.lanteno.analysis.storage.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.io.impl.S3FileOperationHandler;
import com.lanteno.testhosts.LocalS3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3CloudStorageServiceTest {

    @TempDir
    File tmp;

    @Test
    void uploadsReadsListsAndDeletes() throws Exception {
        // LocalS3.start gives the bucket name used by every storage call below.
        String bucket = LocalS3.start();
        CloudStorageService storage = CloudStorageFactory.service();

        File file = new File(tmp, "a.txt");
        Files.write("0123456789".getBytes(StandardCharsets.UTF_8), file);
        CloudStorageItemReference fileRef = storage.uploadToCloud(file, bucket, "service/a.txt");
        assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), storage.readBytesFromCloud(fileRef));
        // Both ends of the range are inclusive: offsets 2, 3 and 4 of "0123456789" give "234".
        assertEquals("234", new String(storage.readFromCloud(fileRef, 2, 4), StandardCharsets.UTF_8));

        File folder = new File(tmp, "folder");
        new File(folder, "sub").mkdirs();
        Files.write("x".getBytes(StandardCharsets.UTF_8), new File(folder, "sub/x.txt"));
        Files.write("y".getBytes(StandardCharsets.UTF_8), new File(folder, "y.txt"));
        // The nested file and the top-level file both go under the service/folder prefix, and the
        // returned reference's key is what readFolderFromCloud is given.
        CloudStorageItemReference folderRef = storage.uploadFolderToCloud(folder,
                new CloudStorageItemReference(bucket, "service/folder"));
        File back = storage.readFolderFromCloud(bucket, folderRef.getKey(), new File(tmp, "back"));
        assertEquals("x", Files.asCharSource(findFile(back, "x.txt"), StandardCharsets.UTF_8).read());
        // an empty folder object, as S3 consoles make for a subfolder, is not read as a file
        AmazonS3Client s3 = new S3FileOperationHandler().getS3Client();
        // The placeholder key ends in a slash and has no body, so only z.txt is expected to come
        // back as a file.
        s3.putObject(bucket, "placeholders/sub/", new ByteArrayInputStream(new byte[0]), new ObjectMetadata());
        s3.putObject(bucket, "placeholders/sub/z.txt", "z");
        File placeholders = storage.readFolderFromCloud(bucket, "placeholders", new File(tmp, "placeholders"));
        assertEquals("z", Files.asCharSource(findFile(placeholders, "z.txt"), StandardCharsets.UTF_8).read());

        // Three objects sit under service/: a.txt and the two files uploaded from the folder.
        List<CloudStorageItemReference> listed = storage.list(bucket, "service/", Optional.absent());
        assertEquals(3, listed.size());
        assertTrue(storage.existsAtCloud(fileRef));
        // existsAtCloud is checked both before and after the delete, so the delete is shown to
        // take effect rather than just return.
        storage.deleteFromCloud(fileRef);
        assertFalse(storage.existsAtCloud(fileRef));
    }

    @Test
    void httpReadsRetriedAfterABrokenBodyHoldTheObjectOnce() throws Exception {
        byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which getAddress reads back when
        // building the endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // every odd request breaks off after four bytes
        server.createContext("/", exchange -> {
            // The header announces all ten bytes even when fewer are sent, so the client sees a
            // body that ends early rather than a short but complete response.
            exchange.sendResponseHeaders(200, body.length);
            // The counter runs across both reads: requests 1 and 3 stop after four bytes, while 2
            // and 4 are whole, so a read that retries once after the break gets the full body.
            exchange.getResponseBody().write(body, 0, requests.incrementAndGet() % 2 == 1 ? 4 : body.length);
            exchange.close();
        });
        server.start();
        try {
            // Each client obtained through getS3Client is pointed at the local server, so the
            // handler's HTTP reads reach it and the bucket and key only shape the request.
            S3FileOperationHandler handler = new S3FileOperationHandler() {
                @Override
                public AmazonS3Client getS3Client() {
                    AmazonS3Client client = super.getS3Client();
                    client.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
                    return client;
                }
            };
            // Equality with the ten-byte body shows the four broken-off bytes were dropped, not
            // kept in front of the retried copy.
            assertArrayEquals(body, handler.readBytesFromS3ViaHttp("bucket", "key", false));
            // The file variant must likewise leave ten bytes on disk, not fourteen from appending
            // the retry after the partial write.
            File file = handler.readFileFromS3ViaHttp("bucket", "key", new File(tmp, "key"), false);
            assertArrayEquals(body, Files.toByteArray(file));
        } finally {
            // stop(0) shuts the server down without a grace period, and it runs even when an
            // assertion above failed.
            server.stop(0);
        }
    }

    /**
     * Walks the tree depth first and returns the first entry with the given name; if none is
     * found, the test fails with the root in the message.
     */
    private static File findFile(File root, String name) {
        for (File f : Files.fileTraverser().depthFirstPreOrder(root)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name + " not under " + root);
    }
}
