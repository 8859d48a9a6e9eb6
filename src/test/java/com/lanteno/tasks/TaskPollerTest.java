/*
 * Puts two tasks on a fresh queue and polls it twice through a TaskPoller built by
 * TaskHandlerFactory. The analyzer must see both tasks on every poll, in the order they were sent.
 * The queue must still hold both messages afterwards, which shows that polling reads tasks without
 * consuming them.
 */
package com.lanteno.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.msexplorer.messaging.internal.CommonMessagingClient;
import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Needs RabbitMQ on localhost:5672 (guest/guest).
 */
class TaskPollerTest {

    @Test
    void pollHandsQueuedTasksToAnalyzerAndLeavesThemQueued() throws Exception {
        String queue = TaskHandlerTest.queue();
        RabbitTemplate template = TaskHandlerTest.template();
        CommonMessagingClient<DownloadFromFtpTask, Object> client = new CommonMessagingClient<>(template, new Queue(queue), Object.class);
        client.sendTask(new DownloadFromFtpTask("ftp://localhost/a", null, null, "b", "p", null, false));
        client.sendTask(new DownloadFromFtpTask("ftp://localhost/b", null, null, "b", "p", null, false));

        List<String> urls = new ArrayList<>();
        // The analyzer receives a whole batch of tasks on each poll, and here it records each
        // task's url.
        TaskPoller poller = TaskHandlerFactory.getTaskPoller(TaskHandlerTest.settings(queue), tasks -> {
            for (AbstractTask task : tasks) {
                urls.add(((DownloadFromFtpTask) task).url);
            }
        });
        poller.poll();
        poller.poll();

        // Two polls that each see both tasks, in send order, give four urls.
        assertEquals(java.util.Arrays.asList("ftp://localhost/a", "ftp://localhost/b", "ftp://localhost/a", "ftp://localhost/b"), urls);
        RabbitAdmin admin = new RabbitAdmin(template.getConnectionFactory());
        // The message count is still 2 after both polls.
        assertEquals(2, admin.getQueueProperties(queue).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
        // Because polling leaves the messages in place, the test deletes the queue itself.
        admin.deleteQueue(queue);
    }
}
