/*
 * Extends the request-reply client with task removal and with polling of a separate reply queue.
 * Removal sends a RemoveFromQueueTask through its own template to the remove queue. receive reads
 * the reply queue through the inherited template, so results posted there can be collected later
 * instead of being awaited inside send.
 */
package com.lanteno.msexplorer.messaging.internal;

import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.ManageableMessagingClient;
import com.lanteno.tasks.api.RemoveFromQueueTask;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class CommonManageableMessagingClient<TASK extends AbstractTask, RESULT> extends CommonMessagingClient<TASK, RESULT> implements ManageableMessagingClient<TASK, RESULT> {

    private final Queue removeQueue;
    private final Queue replyQueue;
    private final RabbitTemplate rabbitTaskRemoveTemplate;

    public CommonManageableMessagingClient(RabbitTemplate rabbitTemplate,
                                             RabbitTemplate rabbitTaskRemoveTemplate,
                                             Queue queue,
                                             Queue replyQueue,
                                             Queue removeQueue,
                                             Class<RESULT> resultForCheck
    ) {
        super(rabbitTemplate, queue, resultForCheck);
        this.removeQueue = removeQueue;
        this.rabbitTaskRemoveTemplate = rabbitTaskRemoveTemplate;
        this.replyQueue = replyQueue;
    }


    @Override
    public void removeTask(TASK task) {
        // The request names the task by its unique id together with this client's work queue name.
        final RemoveFromQueueTask taskDeletionTask = new RemoveFromQueueTask(
                task.getUniqueId(),
                getQueueName()
        );
        rabbitTaskRemoveTemplate.convertAndSend(removeQueue.getName(), taskDeletionTask);
    }

    @Override
    public RESULT receive() {
        logger.debug("*** Receiving message from queue");
        // With no message waiting, receiveAndConvert returns null, which is logged and returned to
        // the caller as null.
        final Object rawResult = rabbitTemplate.receiveAndConvert(replyQueue.getName());
        if (rawResult == null) {
            logger.debug("*** Queue is empty");
        } else if (!checkResultClass.equals(rawResult.getClass())) {
            final String message = "The returned result is not a " + checkResultClass.getName() + " . It is " + rawResult;
            logger.error(message);
            throw new IllegalStateException(message);
        }
        final RESULT taskResult = (RESULT) rawResult;
        return taskResult;
    }
}
