/*
 * Sends one task to a queue and waits for its reply, using a short-lived RabbitMQ template built
 * from messaging settings read through WorkerPropertiesReader.
 */
package com.lanteno.tasks;

import org.apache.log4j.Logger;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;

public class WorkflowWorkerMessagingClient {
    private static final Logger LOG = Logger.getLogger(WorkflowWorkerMessagingClient.class);

    public static RabbitTemplate getRabbitTemplate(String queue, MessageConverter jsonMessageConverter) {

        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(WorkerPropertiesReader.getProp("msexplorer.messaging.hostname"));
        // Integer.parseInt throws NumberFormatException if the port property is missing or not a
        // number.
        connectionFactory.setPort(Integer.parseInt(WorkerPropertiesReader
                .getProp("msexplorer.messaging.port")));
        connectionFactory.setUsername(WorkerPropertiesReader.getProp("msexplorer.username"));
        connectionFactory.setPassword(WorkerPropertiesReader.getProp("msexplorer.password"));

        RabbitTemplate taskExecutionTemplate = new RabbitTemplate();
        taskExecutionTemplate.setConnectionFactory(connectionFactory);
        taskExecutionTemplate.setQueue(queue);
        taskExecutionTemplate.setMessageConverter(jsonMessageConverter);
        // Reply timeout in milliseconds: 96000000 ms is 96000 s, about 26.7 hours.
        taskExecutionTemplate.setReplyTimeout(96000000);

        return taskExecutionTemplate;
    }

    public static <OUTPUT, INPUT> OUTPUT send(INPUT task, String queue, Class<? extends OUTPUT> resultType, MessageConverter
            jsonMessageConverter) {

        // Each send builds its own connection factory and, in the finally block, destroys it,
        // closing its connections even when the call throws.
        RabbitTemplate taskExecutionTemplate = getRabbitTemplate(queue, jsonMessageConverter);

        try {
            LOG.debug("Sending a task = " + task + ". Type of: " + task.getClass().getName());
            // Published to the default exchange with the queue name as routing key. The call
            // blocks until a reply arrives or the timeout passes, and a timeout yields null.
            Object result = taskExecutionTemplate.convertSendAndReceive(queue, task);
            // The result's class must equal resultType exactly; a subclass instance or null falls
            // through to the exception.
            if (result != null && resultType.equals(result.getClass())) {
                OUTPUT v = (OUTPUT) result;
                LOG.debug("Received the result = " + v);
                return v;
            }

            String message = "The returned result is not a " + resultType.getName() + " . It is " + result;
            LOG.error(message);
            throw new IllegalStateException(message);
        } finally {
            ((CachingConnectionFactory) taskExecutionTemplate.getConnectionFactory()).destroy();
        }
    }

}
