/*
 * Declares a temporary reply queue on the RabbitMQ broker reached through TaskHandlerTest's
 * template, and checks the client's receive(). The test expects receive() to return null on an
 * empty queue, to return a TaskPrice sent there, and to throw IllegalStateException for a message
 * of any other class. The queue is deleted in the finally block.
 */
package com.lanteno.msexplorer.messaging.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.tasks.TaskHandlerTest;
import com.lanteno.tasks.api.TaskPrice;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;
import com.lanteno.tasks.api.workflow.output.DownloadFromFtpTaskResult;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Needs RabbitMQ on localhost:5672 (guest/guest).
 */
class CommonManageableMessagingClientTest {

    @Test
    void receiveReadsReplyQueueAndRefusesOtherResultClasses() {
        // The name is derived from TaskHandlerTest's queue plus "-reply", so it has its own queue
        // on the broker.
        Queue replies = new Queue(TaskHandlerTest.queue() + "-reply");
        RabbitTemplate template = TaskHandlerTest.template();
        RabbitAdmin admin = new RabbitAdmin(template.getConnectionFactory());
        admin.declareQueue(replies);
        try {
            // Only the reply queue and the TaskPrice result class matter here; the same template
            // fills both template arguments.
            CommonManageableMessagingClient<DownloadFromFtpTask, TaskPrice> client = new CommonManageableMessagingClient<>(
                    template, template, new Queue("unused"), replies, new Queue("unused"), TaskPrice.class);
            // Nothing has been sent yet, so null is expected.
            assertNull(client.receive());

            template.convertAndSend(replies.getName(), new TaskPrice(7));
            assertEquals(7, client.receive().price);

            // DownloadFromFtpTaskResult is not the TaskPrice class the client was built for.
            template.convertAndSend(replies.getName(), new DownloadFromFtpTaskResult("x"));
            assertThrows(IllegalStateException.class, client::receive);
        } finally {
            // The delete runs even when an assertion fails, so no queue is left on the broker.
            admin.deleteQueue(replies.getName());
        }
    }
}
