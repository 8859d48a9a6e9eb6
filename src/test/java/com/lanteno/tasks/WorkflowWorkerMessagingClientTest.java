/*
 * Starts a worker on a random queue and checks that the static WorkflowWorkerMessagingClient.send
 * gets that worker's reply. send takes only a queue name, so it depends on messaging.properties
 * pointing at the same broker the worker uses.
 */
package com.lanteno.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.tasks.api.MessageHandler;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;
import com.lanteno.tasks.api.workflow.output.DownloadFromFtpTaskResult;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.support.converter.JsonMessageConverter;

/**
 * Needs RabbitMQ where messaging.properties points (localhost:5672, guest/guest).
 */
class WorkflowWorkerMessagingClientTest {

    @Test
    void sendRoundTripsWithWorker() {
        String queue = TaskHandlerTest.queue();
        TaskHandler worker = TaskHandlerFactory.getTaskHandler(TaskHandlerTest.settings(queue),
                (MessageHandler<DownloadFromFtpTask, DownloadFromFtpTaskResult>) t -> new DownloadFromFtpTaskResult("got " + t.url));
        try {
            // Sends the task to the named queue and blocks until the reply arrives; the JSON
            // converter turns the reply into a DownloadFromFtpTaskResult.
            DownloadFromFtpTaskResult result = WorkflowWorkerMessagingClient.send(
                    new DownloadFromFtpTask("ftp://localhost/a", null, null, "b", "p", null, false),
                    queue, DownloadFromFtpTaskResult.class, new JsonMessageConverter());
            assertEquals("got ftp://localhost/a", result.errorMessage);
        } finally {
            worker.shutdown();
        }
    }
}
