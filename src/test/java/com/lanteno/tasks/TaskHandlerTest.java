package com.lanteno.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.msexplorer.messaging.InvalidTaskResultException;
import com.lanteno.msexplorer.messaging.internal.RabbitMessenger;
import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.MessageHandler;
import com.lanteno.tasks.api.TaskPrice;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;
import com.lanteno.tasks.api.workflow.output.DownloadFromFtpTaskResult;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Needs RabbitMQ on localhost:5672 (guest/guest).
 */
class TaskHandlerTest {

    static ConnectionSettings settings(String queue) {
        return new ConnectionSettings("localhost", "5672", "guest", "guest", queue);
    }

    static String queue() {
        return "test-" + UUID.randomUUID();
    }

    @Test
    void workerRepliesWithHandlerResultAndWrongResultClassIsRefused() {
        String queue = queue();
        TaskHandler worker = TaskHandlerFactory.getTaskHandler(settings(queue),
                (MessageHandler<DownloadFromFtpTask, DownloadFromFtpTaskResult>) t -> new DownloadFromFtpTaskResult("got " + t.url));
        try {
            DownloadFromFtpTask task = new DownloadFromFtpTask("ftp://localhost/a", null, null, "b", "p", null, false);
            DownloadFromFtpTaskResult result = new RabbitMessenger<DownloadFromFtpTask, DownloadFromFtpTaskResult>(
                    settings(queue), DownloadFromFtpTaskResult.class).send(task);
            assertEquals("got ftp://localhost/a", result.errorMessage);

            RabbitMessenger<DownloadFromFtpTask, TaskPrice> wrong = new RabbitMessenger<>(settings(queue), TaskPrice.class);
            assertThrows(InvalidTaskResultException.class, () -> wrong.send(task));
        } finally {
            worker.shutdown();
        }
    }
}
