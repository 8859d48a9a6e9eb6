package com.lanteno.msexplorer.messaging.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.tasks.api.TaskPrice;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;
import com.lanteno.tasks.api.workflow.output.DownloadFromFtpTaskResult;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.JsonMessageConverter;

/**
 * Needs RabbitMQ on localhost:5672 (guest/guest).
 */
class CommonManageableMessagingClientTest {

    @Test
    void receiveReadsReplyQueueAndRefusesOtherResultClasses() {
        Queue replies = new Queue("test-" + UUID.randomUUID() + "-reply");
        RabbitTemplate template = new RabbitTemplate(new CachingConnectionFactory("localhost"));
        template.setMessageConverter(new JsonMessageConverter());
        RabbitAdmin admin = new RabbitAdmin(template.getConnectionFactory());
        admin.declareQueue(replies);
        try {
            CommonManageableMessagingClient<DownloadFromFtpTask, TaskPrice> client = new CommonManageableMessagingClient<>(
                    template, template, new Queue("unused"), replies, new Queue("unused"), TaskPrice.class);
            assertNull(client.receive());

            template.convertAndSend(replies.getName(), new TaskPrice(7));
            assertEquals(7, client.receive().price);

            template.convertAndSend(replies.getName(), new DownloadFromFtpTaskResult("x"));
            assertThrows(IllegalStateException.class, client::receive);
        } finally {
            admin.deleteQueue(replies.getName());
        }
    }
}
