/*
 * Sends tasks over RabbitMQ through a Spring RabbitTemplate, either as blocking request-reply
 * calls that return a checked result or as one-way messages. Every send first makes sure the
 * target queue exists, declaring it with a matching direct exchange and binding when it is absent.
 * Request-reply results are accepted only when their class equals the class given at construction.
 */
package com.lanteno.msexplorer.messaging.internal;

import com.lanteno.msexplorer.messaging.InvalidTaskResultException;
import com.lanteno.tasks.api.MessagingClient;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class CommonMessagingClient<TASK, RESULT> implements MessagingClient<TASK, RESULT> {

    protected final RabbitTemplate rabbitTemplate;
    protected final Queue queue;
    protected final Logger logger;
    /**
     * The exact class a reply object must have; it is compared with equals, not instanceof.
     */
    protected final Class<RESULT> checkResultClass;

    public CommonMessagingClient(RabbitTemplate rabbitTemplate, Queue queue, Class<RESULT> resultForCheck) {
        this.rabbitTemplate = rabbitTemplate;
        this.queue = queue;
        this.logger = Logger.getLogger(getClass());
        this.checkResultClass = resultForCheck;
    }


    @Override
    public RESULT send(TASK task) {
        return send(task, queue.getName());
    }

    @Override
    public RESULT send(TASK task, String queueName) {
        // The log line calls task.getClass(), so a null task fails with NullPointerException
        // before any queue work.
        logger.debug("Sending a task = " + task + " to " + queueName + " queue. Type of: " + task.getClass().getName());
        createQeueuIfMissing(queueName);
        // Blocks until a reply arrives or the template's reply timeout passes; on timeout the
        // result is null, and validation rejects it.
        final Object rawResult = rabbitTemplate.convertSendAndReceive(queueName, task);
        validateRawResult(rawResult);
        final RESULT taskResult = (RESULT) rawResult;
        logger.debug("Received the result = " + taskResult);
        return taskResult;
    }

    private void createQeueuIfMissing(String queueName) {
        // A new RabbitAdmin is built on every send from the template's connection factory.
        final RabbitAdmin rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
        final Properties queueProperties = rabbitAdmin.getQueueProperties(queueName);
        if (queueProperties == null) {
            // The exchange and queue are non-durable and auto-delete. The exchange, queue and
            // routing key all share the queue name, so queue "jobs" is bound to exchange "jobs"
            // with key "jobs".
            final Exchange exchange = new DirectExchange(queueName, false, true);
            rabbitAdmin.declareExchange(exchange);
            final Queue queue = new Queue(queueName, false, false, true);
            rabbitAdmin.declareQueue(queue);
            final Binding binding = new Binding(queueName, Binding.DestinationType.QUEUE, queueName, queueName, null);
            rabbitAdmin.declareBinding(binding);
        }

    }

    private void validateRawResult(Object rawResult) {
        if (rawResult == null || !checkResultClass.equals(rawResult.getClass())) {
            final String message = "The returned result is not a " + checkResultClass.getName() + " . It is " + rawResult;
            logger.error(message);
            throw new InvalidTaskResultException(message);
        }
    }

    @Override
    public void sendTask(TASK task) {
        sendTask(task, queue.getName());
    }

    @Override
    public void sendTask(TASK task, String queueName) {
        logger.debug("Sending a task = " + task + ". Type of: " + task.getClass().getName());
        createQeueuIfMissing(queueName);
        // One-way send: no reply is awaited or validated.
        rabbitTemplate.convertAndSend(queueName, task);
    }

    public String getQueueName() {
        return queue.getName();
    }
}
