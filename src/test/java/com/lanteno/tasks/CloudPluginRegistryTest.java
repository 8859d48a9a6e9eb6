/*
 * Serves PluginRegistryRestServiceImpl with Jersey 1 on a loopback HttpServer at a free port,
 * backed by the in-memory MANAGER, and points a CloudPluginRegistry at it. The tests cover
 * connecting, updating details and health checks with good and bad credentials, and the periodic
 * alive notifications. MANAGER records each accepted call in the shared calls list, which every
 * test that reads it clears first. The server is started once before all tests and stopped after
 * them.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.plugin.auth.PluginAuthRequest;
import com.lanteno.tasks.api.plugin.auth.PluginAuthResponse;
import com.lanteno.tasks.api.plugin.details.PluginUpdateRequest;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckRequest;
import com.lanteno.tasks.rest.PluginRegistryManager;
import com.lanteno.tasks.rest.impl.PluginRegistryRestServiceImpl;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs CloudPluginRegistry against PluginRegistryRestServiceImpl served by Jersey 1 on loopback.
 */
class CloudPluginRegistryTest {

    /**
     * Returned for valid credentials; the connect test compares the response against this value.
     */
    static final ConnectionSettings TASKS = new ConnectionSettings("localhost", "5672", "guest", "guest", "tasks");
    /**
     * Written from server request threads while test threads read it, so it must be a concurrent
     * list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static HttpServer server;
    static CloudPluginRegistry registry;

    /** The registry side: one plugin with key "key" and secret "secret". */
    static final PluginRegistryManager MANAGER = new PluginRegistryManager() {
        public PluginConnectionDetails getConnectionSettings(String accessKey, String accessSecret) {
            // Every manager method checks the credentials first, so a refused call is never
            // recorded.
            check(accessKey, accessSecret);
            return new PluginConnectionDetails(TASKS, null, null);
        }

        public void updatePlugin(String accessKey, String accessSecret, String description) {
            check(accessKey, accessSecret);
            calls.add("update " + description);
        }

        public void healthCheck(String accessKey, String accessSecret, String ip, int pid, int handlers) {
            check(accessKey, accessSecret);
            calls.add("health " + ip + " " + pid + " " + handlers);
        }

        // The "Unknown plugin <key>" text is what the tests look for in the error messages that
        // come back.
        void check(String accessKey, String accessSecret) {
            if (!"key".equals(accessKey) || !"secret".equals(accessSecret)) {
                throw new IllegalArgumentException("Unknown plugin " + accessKey);
            }
        }
    };

    /** Hands MANAGER to the @Inject field of the service, as the hosting application does. */
    public static class ManagerInjector implements InjectableProvider<Inject, Type>, Injectable<PluginRegistryManager> {
        /**
         * One provider instance serves every injection.
         */
        public ComponentScope getScope() {
            return ComponentScope.Singleton;
        }

        public Injectable getInjectable(ComponentContext context, Inject inject, Type type) {
            // Only injection points typed PluginRegistryManager get MANAGER; for any other type it
            // returns null, which leaves that type to other providers.
            return type == PluginRegistryManager.class ? this : null;
        }

        public PluginRegistryManager getValue() {
            return MANAGER;
        }
    }

    @BeforeAll
    static void startRegistry() throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig();
        // The service is mounted at /registry, and the URL passed to getInstance below ends with
        // that path.
        config.getExplicitRootResources().put("/registry", PluginRegistryRestServiceImpl.class);
        config.getSingletons().add(new ManagerInjector());
        // Maps request and response beans to and from JSON.
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // Port 0 lets the OS pick a free port, which is read back from getAddress() below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Jersey container is installed as the handler for every path under the root.
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
        server.start();
        registry = CloudPluginRegistry.getInstance(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/registry"));
    }

    @AfterAll
    static void stopRegistry() {
        server.stop(0);
    }

    @Test
    void connectGetsTheManagersSettingsOrItsError() {
        PluginAuthResponse response = registry.connectWithRetries(new PluginAuthRequest("key", "secret"));
        assertNull(response.getErrorMessage());
        assertEquals(TASKS, response.getTaskQueueSettings());

        // Unlike connectWithRetries, connect is called with an unknown key and must return the
        // server's error instead of settings.
        PluginAuthResponse refused = registry.connect(new PluginAuthRequest("other", "secret"));
        assertNull(refused.getTaskQueueSettings());
        assertTrue(refused.getErrorMessage().contains("Unknown plugin other"), refused.getErrorMessage());
    }

    @Test
    void updateAndHealthCheckReachTheManager() {
        // calls is shared across tests, so earlier records are dropped first.
        calls.clear();
        registry.updateDetails(new PluginUpdateRequest("key", "secret", "<form/>"));
        registry.healthCheck(new WorkflowStepExecutorHealthCheckRequest("key", "secret", "127.0.0.1", 42, 3));
        // The records are in call order, one entry per call.
        assertEquals(java.util.Arrays.asList("update <form/>", "health 127.0.0.1 42 3"), calls);
    }

    @Test
    void refusedUpdateAndHealthCheckComeBackWithTheServersError() {
        String update = registry.updateDetails(new PluginUpdateRequest("key", "wrong", "<form/>")).getErrorMessage();
        // The update message has no space after the colon; the health-check message below has one.
        assertTrue(update.startsWith("Failed to update details:Unknown plugin key"), update);
        String health = registry.healthCheck(new WorkflowStepExecutorHealthCheckRequest("other", "secret", "127.0.0.1", 42, 3)).getErrorMessage();
        assertTrue(health.startsWith("Failed to make a health check: Unknown plugin other"), health);
        // A valid call right after the refused ones still succeeds.
        assertNull(registry.updateDetails(new PluginUpdateRequest("key", "secret", "<form/>")).getErrorMessage());
    }

    @Test
    void aliveNotificationsStopWhenTheObtainerGivesNull() throws Exception {
        calls.clear();
        final AtomicInteger asked = new AtomicInteger();
        final CountDownLatch stopped = new CountDownLatch(1);
        // The obtainer returns a request on the first ask and null on the second, counting down
        // the latch when it returns null.
        CloudPluginRegistry.startSendingWorkerIsAliveNotifications(registry, new WorkflowStepExecutorHealthCheckRequestObtainer() {
            public WorkflowStepExecutorHealthCheckRequest get() {
                if (asked.incrementAndGet() == 1) {
                    return new WorkflowStepExecutorHealthCheckRequest("key", "secret", "127.0.0.1", 7, 1);
                }
                stopped.countDown();
                return null;
            }
        });
        // The next request is asked for one HEALTH_CHECK_PERIOD after the first check.
        assertTrue(stopped.await(CloudPluginRegistry.HEALTH_CHECK_PERIOD + 5000, TimeUnit.MILLISECONDS));
        // Gives any unwanted further health check time to reach the server before calls is
        // inspected.
        Thread.sleep(200);
        assertEquals(java.util.Arrays.asList("health 127.0.0.1 7 1"), calls);
        // Exactly two asks show that no request is asked for after the obtainer returns null.
        assertEquals(2, asked.get());
    }
}
