/*
 * JAX-RS contract for the plugin registry: three POST endpoints that read and write JSON, one per
 * PluginRegistryManager operation. Each takes a request object and returns a response object whose
 * message is set on failure.
 */
package com.lanteno.tasks.rest;

import com.lanteno.tasks.api.plugin.auth.PluginAuthRequest;
import com.lanteno.tasks.api.plugin.auth.PluginAuthResponse;
import com.lanteno.tasks.api.plugin.details.PluginUpdateRequest;
import com.lanteno.tasks.api.plugin.details.PluginUpdateResponse;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckRequest;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface PluginRegistryRestService {
    String GET_CONNECTION_URL = "/connection";
    String UPDATE_DETAILS_URL = "/updateDetails";
    String HEALTH_CHECK = "/healthCheck";

    @Path(GET_CONNECTION_URL)
    @POST
    PluginAuthResponse getConnection(PluginAuthRequest authRequest);

    @Path(UPDATE_DETAILS_URL)
    @POST
    PluginUpdateResponse updateDetails(PluginUpdateRequest updateRequest);

    @Path(HEALTH_CHECK)
    @POST
    WorkflowStepExecutorHealthCheckResponse healthCheck(WorkflowStepExecutorHealthCheckRequest healthCheckRequest);
}
