/*
 * Builds a RabbitMQ request-reply client from connection settings and forwards send calls to it.
 * The constructor wraps a native connection factory in a caching Spring factory and builds a
 * JSON-converting template on it. It then hands the template, the work queue and a reply queue
 * named after it to CommonManageableMessagingClient.
 */
package com.lanteno.msexplorer.messaging.internal;

import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.ConnectionSettings;
import com.rabbitmq.client.ConnectionFactory;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.JsonMessageConverter;

public class RabbitMessenger<TASK extends AbstractTask, RESULT>{
    private static final String REPLY = "reply";
    private static final int REQUESTED_HEARTBEAT = 10;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int.
     */
    private static final int REPLY_TIMEOUT = 7 * 24 * 60 * 60 * 1000; //7 days 1000 = 1 s
    private CommonManageableMessagingClient<TASK, RESULT> client;

    public RabbitMessenger(ConnectionSettings taskQueueSettings, Class<RESULT> resultForCheck) {

        final com.rabbitmq.client.ConnectionFactory nativeConnectionFactory = new com.rabbitmq.client.ConnectionFactory();
        nativeConnectionFactory.setHost(taskQueueSettings.getRabbitHost());
        // The port arrives as text, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        nativeConnectionFactory.setPort(Integer.parseInt(taskQueueSettings.getRabbitPort()));
        nativeConnectionFactory.setUsername(taskQueueSettings.getRabbitUser());
        nativeConnectionFactory.setPassword(taskQueueSettings.getRabbitPassword());
        // The RabbitMQ client takes the requested heartbeat in seconds.
        nativeConnectionFactory.setRequestedHeartbeat(REQUESTED_HEARTBEAT);


        final org.springframework.amqp.rabbit.connection.ConnectionFactory connectionFactory = new CachingConnectionFactory(nativeConnectionFactory);
        final RabbitTemplate template = new RabbitTemplate(connectionFactory);
        template.setQueue(taskQueueSettings.getQueueName());
        template.setMessageConverter(new JsonMessageConverter());
        template.setReplyTimeout(REPLY_TIMEOUT);

        // The remove template and remove queue are passed as null. The reply queue is the work
        // queue name plus "-reply", so "tasks" gives "tasks-reply".
        client = new CommonManageableMessagingClient<>(
                template,
                null,
                new Queue(taskQueueSettings.getQueueName()),
                new Queue(taskQueueSettings.getQueueName() + "-" + REPLY),
                null,
                resultForCheck
        );
    }


    /**
     * Blocks until a reply arrives or the seven-day timeout passes, and returns only a result
     * whose class exactly matches the expected one.
     */
    public RESULT send(TASK task) {
        return client.send(task);
    }
}
