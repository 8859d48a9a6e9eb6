/*
 * Runs s3proxy over an in-memory jclouds blob store at the configured endpoint and creates the
 * default bucket. start() is synchronized and checks blobStore, so the server is built at most
 * once per JVM; every later call just returns the bucket name. A Jetty handler placed in front of
 * s3proxy rewrites one ACL value before s3proxy sees the request.
 */
package com.lanteno.testhosts;

import com.lanteno.common.io.impl.S3PropertiesReader;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.server.Request;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.gaul.shaded.org.eclipse.jetty.server.handler.HandlerWrapper;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Starts, once per JVM, the real S3 API server s3proxy (in-memory blob store) at the endpoint that
 * messaging.properties gives the code (amazon.endpoint), and creates the default bucket.
 * s3proxy stores only the canned ACLs private and public-read; the code uploads with
 * bucket-owner-read, which a single-owner local server treats as private. Requests are therefore
 * not signature-checked here.
 * Manual run: java -cp target/test-classes:target/classes:TEST_CLASSPATH com.lanteno.testhosts.LocalS3
 */
public final class LocalS3 {

    /**
     * The header name is matched ignoring case.
     */
    private static final String ACL_HEADER = "x-amz-acl";

    /**
     * Set only after the server is running and the bucket exists, so a non-null value means
     * start() has nothing left to do.
     */
    private static BlobStore blobStore;

    private LocalS3() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("S3 API at " + S3PropertiesReader.getProp(S3PropertiesReader.ENDPOINT) + ", bucket " + start());
    }

    public static synchronized String start() throws Exception {
        String bucket = S3PropertiesReader.getProp(S3PropertiesReader.DEFAULT_BUCKET);
        if (blobStore == null) {
            // The "transient" jclouds provider keeps blobs in memory, so they are lost when the
            // JVM exits.
            BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
            S3Proxy proxy = S3Proxy.builder().blobStore(store)
                    .endpoint(URI.create(S3PropertiesReader.getProp(S3PropertiesReader.ENDPOINT)))
                    .awsAuthentication(AuthenticationType.NONE, null, null).build();
            // s3proxy keeps its Jetty server in a private field named "server", so reflection is
            // used to reach it; renaming that field breaks this line.
            Field serverField = S3Proxy.class.getDeclaredField("server");
            serverField.setAccessible(true);
            Server server = (Server) serverField.get(proxy);
            // The wrapper changes only an x-amz-acl header whose value is bucket-owner-read,
            // turning it into private; every other header passes through unchanged.
            HandlerWrapper ownerAclAsPrivate = new HandlerWrapper() {
                @Override
                public void handle(String target, Request baseRequest, HttpServletRequest request,
                                   HttpServletResponse response) throws IOException, ServletException {
                    super.handle(target, baseRequest, new HttpServletRequestWrapper(request) {
                        @Override
                        public String getHeader(String name) {
                            String value = super.getHeader(name);
                            return ACL_HEADER.equalsIgnoreCase(name) && "bucket-owner-read".equals(value) ? "private" : value;
                        }
                    }, response);
                }
            };
            // The existing handler is wrapped first and the wrapper is then installed, all before
            // the proxy starts, so every request goes through the rewrite.
            ownerAclAsPrivate.setHandler(server.getHandler());
            server.setHandler(ownerAclAsPrivate);
            proxy.start();
            // Checks the proxy state every 10 ms until it reports STARTED, with no time limit.
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
            // The bucket is created directly in the blob store rather than over HTTP, with a null
            // location.
            store.createContainerInLocation(null, bucket);
            // Assigned last, after the bucket exists.
            blobStore = store;
        }
        return bucket;
    }
}
