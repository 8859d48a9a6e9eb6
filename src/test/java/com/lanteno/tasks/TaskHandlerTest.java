/*
 * Holds helpers that the other messaging tests reuse: connection settings, a random queue name and
 * a JSON RabbitTemplate. Its two tests start real workers through TaskHandlerFactory and talk to
 * them over RabbitMQ. Each test shuts its workers down in a finally block, so their consumers
 * never stay attached to the queues once a test ends.
 */
package com.lanteno.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.msexplorer.messaging.InvalidTaskResultException;
import com.lanteno.msexplorer.messaging.internal.CommonManageableMessagingClient;
import com.lanteno.msexplorer.messaging.internal.RabbitMessenger;
import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.MessageHandler;
import com.lanteno.tasks.api.RemoveFromQueueTask;
import com.lanteno.tasks.api.SingleMessageHandler;
import com.lanteno.tasks.api.TaskPrice;
import com.lanteno.tasks.api.TaskPriceEstimate;
import com.lanteno.tasks.api.TaskRemover;
import com.lanteno.tasks.api.workflow.input.DownloadFromFtpTask;
import com.lanteno.tasks.api.workflow.output.DownloadFromFtpTaskResult;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.JsonMessageConverter;

/**
 * Needs RabbitMQ on localhost:5672 (guest/guest).
 */
public class TaskHandlerTest {

    /**
     * Settings for the local broker with the default guest login, bound to the given queue.
     */
    public static ConnectionSettings settings(String queue) {
        return new ConnectionSettings("localhost", "5672", "guest", "guest", queue);
    }

    public static String queue() {
        // The random UUID suffix gives each test its own queue, so messages left over from another
        // test or run are never read.
        return "test-" + UUID.randomUUID();
    }

    /** A template on localhost that converts messages to and from JSON. */
    public static RabbitTemplate template() {
        // With only a host name, the factory uses the AMQP default port and the guest login.
        RabbitTemplate template = new RabbitTemplate(new CachingConnectionFactory("localhost"));
        template.setMessageConverter(new JsonMessageConverter());
        return template;
    }

    @Test
    void workerRepliesWithHandlerResultAndWrongResultClassIsRefused() {
        String queue = queue();
        // The worker answers each DownloadFromFtpTask with a result built from "got " plus the
        // task's url; the assertion below reads that text back from errorMessage.
        TaskHandler worker = TaskHandlerFactory.getTaskHandler(settings(queue),
                (MessageHandler<DownloadFromFtpTask, DownloadFromFtpTaskResult>) t -> new DownloadFromFtpTaskResult("got " + t.url));
        try {
            DownloadFromFtpTask task = new DownloadFromFtpTask("ftp://localhost/a", null, null, "b", "p", null, false);
            // The messenger sends the task and waits for the worker's reply, converting the reply
            // to the class it was given.
            DownloadFromFtpTaskResult result = new RabbitMessenger<DownloadFromFtpTask, DownloadFromFtpTaskResult>(
                    settings(queue), DownloadFromFtpTaskResult.class).send(task);
            assertEquals("got ftp://localhost/a", result.errorMessage);

            // The same worker replies with a DownloadFromFtpTaskResult, but this messenger expects
            // a TaskPrice, so send must fail with InvalidTaskResultException.
            RabbitMessenger<DownloadFromFtpTask, TaskPrice> wrong = new RabbitMessenger<>(settings(queue), TaskPrice.class);
            assertThrows(InvalidTaskResultException.class, () -> wrong.send(task));
        } finally {
            worker.shutdown();
        }
    }

    @Test
    void singleMessageRemoverAndPriceEstimateWorkers() throws Exception {
        // There is one queue for each kind of worker, so a message can reach only the worker under
        // test.
        String single = queue(), remove = queue(), price = queue();
        // The single-message worker and the remover worker both write into this thread-safe queue,
        // and the test waits on it for their deliveries.
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        // A SingleMessageHandler sends no reply, so its only visible effect is adding the task to
        // received.
        TaskHandler singleWorker = TaskHandlerFactory.getTaskHandler(settings(single),
                (SingleMessageHandler<DownloadFromFtpTask>) received::add);
        // Only the single-task overload records anything; the collection overload is left empty
        // because this test never triggers it.
        TaskHandler removeWorker = TaskHandlerFactory.getTaskHandler(settings(remove), new TaskRemover() {
            public void removeTask(RemoveFromQueueTask task) {
                received.add(task);
            }

            public void removeTask(Collection<RemoveFromQueueTask> tasks) {
            }
        });
        // The price is the number of file masks; the task below has one mask, "*.raw", so the
        // expected price is 1.
        TaskHandler priceWorker = TaskHandlerFactory.getTaskHandler(settings(price),
                (TaskPriceEstimate<DownloadFromFtpTask>) t -> new TaskPrice(t.fileMasks.size()));
        try {
            RabbitTemplate template = template();
            // The client sends tasks to the single queue, expects replies on single-reply and
            // sends removal requests to the remove queue, using one template for both sending and
            // receiving.
            CommonManageableMessagingClient<DownloadFromFtpTask, TaskPrice> client = new CommonManageableMessagingClient<>(
                    template, template, new Queue(single), new Queue(single + "-reply"), new Queue(remove), TaskPrice.class);
            DownloadFromFtpTask task = new DownloadFromFtpTask("ftp://localhost/a", null, null, "b", "p",
                    java.util.Collections.singleton("*.raw"), false);

            client.sendTask(task);
            // Waits up to 20 seconds; if nothing arrives, poll returns null and reading url
            // throws.
            assertEquals("ftp://localhost/a", ((DownloadFromFtpTask) received.poll(20, TimeUnit.SECONDS)).url);

            client.removeTask(task);
            RemoveFromQueueTask removal = (RemoveFromQueueTask) received.poll(20, TimeUnit.SECONDS);
            // The removal request carries the unique id of the removed task and the name of the
            // queue that task was sent to.
            assertEquals(task.getUniqueId(), removal.taskUniqueId);
            assertEquals(single, removal.queueName);

            assertEquals(1, new RabbitMessenger<DownloadFromFtpTask, TaskPrice>(settings(price), TaskPrice.class).send(task).price);
        } finally {
            singleWorker.shutdown();
            removeWorker.shutdown();
            priceWorker.shutdown();
        }
    }
}
