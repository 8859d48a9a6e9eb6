/*
 * Talks to a remote plugin endpoint over HTTP. It posts JSON-serialized requests to /connection,
 * /updateDetails and /healthCheck under one base URL and parses the JSON replies into response
 * objects. A single process-wide instance holds that URL. sendPostRequestToServer does the shared
 * posting and turns any non-200 status or transport failure into a RuntimeException; each public
 * call passes that on and wraps JSON parse errors the same way. connectWithRetries repeats connect
 * every minute until it succeeds. A background thread sends health checks every 30 seconds while
 * its request supplier returns non-null.
 */
package com.lanteno.tasks;

import com.google.common.base.Throwables;
import com.lanteno.tasks.api.plugin.auth.PluginAuthRequest;
import com.lanteno.tasks.api.plugin.auth.PluginAuthResponse;
import com.lanteno.tasks.api.plugin.details.PluginUpdateRequest;
import com.lanteno.tasks.api.plugin.details.PluginUpdateResponse;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckRequest;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Provides access to a Cloud Plugin Registry.
 *
 */
public class CloudPluginRegistry {
    /**
     * Both values are milliseconds passed to Thread.sleep: 30 s between health checks and 60 s
     * between connect attempts.
     */
    public static final int HEALTH_CHECK_PERIOD = 30000;
    public static final int CONNECT_RETRY_PERIOD = 60000;

    private static final Logger LOGGER = Logger.getLogger(CloudPluginRegistry.class);

    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static CloudPluginRegistry _instance;
    private final URL cloudEndpointUrl;

    private CloudPluginRegistry(URL cloudEndpointUrl) {
        this.cloudEndpointUrl = cloudEndpointUrl;
    }

    /**
     * Return the registry to talk to cloud endpoint.
     *
     * @param cloudEndpointUrl a cloud endpoint URL.
     * @return the registry
     */
    public static synchronized CloudPluginRegistry getInstance(URL cloudEndpointUrl) {
        // Only the URL from the first call is kept; later calls that pass another URL still get
        // the first instance.
        if (_instance == null) {
            LOGGER.trace("Creating an instance of registry for URL: " + cloudEndpointUrl);
            _instance = new CloudPluginRegistry(cloudEndpointUrl);
        }
        return _instance;
    }

    private static ClientResponse sendPostRequestToServer(Serializable request, String url) {
        try {
            // Creates a new Jersey client for each call, so no client state is shared between
            // requests.
            Client client = Client.create();
            WebResource webResource = client.resource(url);
            ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, new ObjectMapper().writeValueAsString(request));
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (response.getStatus() != 200) {
                String message = "Failed : HTTP error code : " + response.getStatus();
                LOGGER.error(message);
                throw new RuntimeException(message);
            }
            return response;
        } catch (java.io.IOException e) {
            String message = "Creating json request has failed: " + e.getMessage();
            LOGGER.error(message);
            throw new RuntimeException(message, e);
        } catch (Exception e) {
            String errorMessage = "Can't send a request to url: " + url + ". Please ensure this url is valid. Error message:" + e.getMessage();
            LOGGER.error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }
    }

    /**
     * Sends health checks to cloud to notify it that worker is still alive.
     *
     * @param registry            registry
     * @param healthCheckObtainer provider of request
     */
    public static void startSendingWorkerIsAliveNotifications(final CloudPluginRegistry registry,
                                                             final WorkflowStepExecutorHealthCheckRequestObtainer healthCheckObtainer) {
        // Creates a fresh single-thread executor for each call. shutdown right after submit lets
        // the task keep running but accepts no new work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // If the obtainer returns null before the first send, no health check is sent at
                // all.
                WorkflowStepExecutorHealthCheckRequest request = healthCheckObtainer.get();
                while (request != null) {
                    // On an error reply or a send failure, the same request is sent again after
                    // the pause; a new request is obtained only after a success. An interrupt
                    // during the inner wait is rethrown as a RuntimeException, which the outer
                    // catch absorbs, so the loop ends only when the obtainer returns null.
                    try {
                        WorkflowStepExecutorHealthCheckResponse response = registry.healthCheck(request);
                        if (response.getErrorMessage() != null) {
                            throw new IllegalStateException("Sending info that worker is up has failed: " + response.getErrorMessage());
                        } else {
                            try {
                                Thread.sleep(HEALTH_CHECK_PERIOD);
                                request = healthCheckObtainer.get();
                            } catch (InterruptedException e) {
                                LOGGER.error("Sending info that worker is up has failed: " + e.getMessage(), e);
                                throw Throwables.propagate(e);
                            }
                        }
                    } catch (RuntimeException e) {
                        LOGGER.error("Can't send healthCheck, errorMessage: " + e.getMessage());
                        try {
                            Thread.sleep(HEALTH_CHECK_PERIOD);
                        } catch (InterruptedException e1) {
                            LOGGER.error("Can't wait for healthCheck, error message:" + e1.getMessage(), e1);
                        }
                    }
                }
            }
        });
        executorService.shutdown();
    }

    public PluginAuthResponse connect(PluginAuthRequest request) {
        try {
            LOGGER.trace("Connecting to " + cloudEndpointUrl + " with a request: " + request);
            // The path is appended to the string form of the base URL.
            ClientResponse response = sendPostRequestToServer(request, cloudEndpointUrl + "/connection");
            // The reply body is parsed straight from the entity stream. Parse failures become a
            // RuntimeException, as do the HTTP failures raised by sendPostRequestToServer.
            return new ObjectMapper().readValue(response.getEntityInputStream(), PluginAuthResponse.class);
        } catch (IOException e) {
            String message = "Parsing json response has failed: " + e.getMessage();
            LOGGER.error(message);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Retries by recursion: each failure sleeps a minute and calls this method again, with no
     * attempt limit. An interrupt during the wait ends the retries with a RuntimeException.
     */
    public PluginAuthResponse connectWithRetries(final PluginAuthRequest request) {
        try {
            PluginAuthResponse response = connect(request);
            return response;
        } catch (RuntimeException e) {
            try {
                Thread.sleep(CONNECT_RETRY_PERIOD);
                LOGGER.info("Retrying to connect to " + cloudEndpointUrl + "... ");
                return connectWithRetries(request);
            } catch (InterruptedException interruptedException) {
                throw Throwables.propagate(interruptedException);
            }
        }
    }

    /**
     * Follows the same post-and-parse flow as connect, against /updateDetails.
     */
    public PluginUpdateResponse updateDetails(PluginUpdateRequest request) {
        try {
            LOGGER.trace("Updating the plugin at " + cloudEndpointUrl + " with a request: " + request);
            ClientResponse response = sendPostRequestToServer(request, cloudEndpointUrl + "/updateDetails");
            return new ObjectMapper().readValue(response.getEntityInputStream(), PluginUpdateResponse.class);
        } catch (IOException e) {
            String message = "Parsing json response has failed: " + e.getMessage();
            LOGGER.error(message);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * An error message inside a successful reply is not checked here; the health-check loop checks
     * it.
     */
    public WorkflowStepExecutorHealthCheckResponse healthCheck(WorkflowStepExecutorHealthCheckRequest request) {
        try {
            LOGGER.trace("Health check of worker to " + cloudEndpointUrl + " with a request: " + request);
            ClientResponse response = sendPostRequestToServer(request, cloudEndpointUrl + "/healthCheck");
            return new ObjectMapper().readValue(response.getEntityInputStream(), WorkflowStepExecutorHealthCheckResponse.class);
        } catch (IOException e) {
            String message = "Parsing json response has failed: " + e.getMessage();
            LOGGER.error(message);
            throw new RuntimeException(message, e);
        }
    }
}
