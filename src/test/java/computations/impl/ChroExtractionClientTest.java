/*
 * Runs a worker built from ComputationsMessagingService's handler on a random queue, with a
 * callback that echoes each task's range and spectrum type back as its result. It then checks the
 * three ChroExtractionClient calls. extract returns a decoded result for one task, extractRaw
 * returns the serialized composite for one task, and extractRawGrouped returns one entry per task
 * in a group. Results move as text: each task result is serialized, placed in a map keyed by task
 * id, and the whole map is serialized again.
 */
package computations.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.tasks.TaskHandler;
import com.lanteno.tasks.TaskHandlerFactory;
import com.lanteno.tasks.TaskHandlerTest;
import com.lanteno.tasks.api.MessageHandlerWithCallback;
import com.lanteno.tasks.api.workflow.ChroExtractionTaskId;
import com.lanteno.tasks.api.workflow.input.ChroExtractionTask;
import com.lanteno.tasks.api.workflow.input.CompositeChroExtractionTask;
import com.lanteno.tasks.api.workflow.output.ChroExtractionTaskResult;
import com.lanteno.tasks.api.workflow.output.CompositeRawChroExtractionResult;
import com.lanteno.tasks.api.workflow.output.RawChroExtractionResult;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

/**
 * Needs RabbitMQ where messaging.properties points (localhost:5672, guest/guest).
 */
class ChroExtractionClientTest {

    /**
     * Decodes the outer serialized composite into its map from task id to that task's
     * still-serialized result.
     */
    private static Map<ChroExtractionTaskId, String> results(RawChroExtractionResult raw) {
        return MessagingSerialization.deserialize(raw.getSerializedChroExtractionResult(),
                CompositeRawChroExtractionResult.class).getTaskIdToSerializedResult();
    }

    @Test
    void extractExtractRawAndExtractRawGroupedThroughWorker() {
        String queue = TaskHandlerTest.queue();
        ComputationsMessagingService service = new ComputationsMessagingService();
        // The callback must be set before the worker starts consuming, because the worker calls it
        // for every composite task it receives.
        MessageHandlerWithCallback<CompositeChroExtractionTask, RawChroExtractionResult> handler = service.messageHandler();
        // The worker answers each task with an empty result over the task's own range.
        handler.setCallback(composite -> {
            CompositeRawChroExtractionResult result = new CompositeRawChroExtractionResult();
            for (ChroExtractionTask task : composite.getTasks()) {
                result.getTaskIdToSerializedResult().put(new ChroExtractionTaskId(task.getUniqueId()), MessagingSerialization
                        .serialize(new ChroExtractionTaskResult(task.getRawDataRange(), task.getSpectrumToRender())));
            }
            return new RawChroExtractionResult(MessagingSerialization.serialize(result));
        });
        TaskHandler worker = TaskHandlerFactory.getTaskHandler(TaskHandlerTest.settings(queue), handler);
        try {
            // The client uses the test queue for tasks, queue-reply for replies and queue-remove
            // for removal requests.
            ChroExtractionClient client = new ChroExtractionClient(
                    service.messagingClientForQueue(queue, queue + "-reply", queue + "-remove"));
            ChroExtractionTask first = new ChroExtractionTask(new MSRect(1, 2, 3, 4), SpectrumType.TIC_CHROMATOGRAM);
            ChroExtractionTask second = new ChroExtractionTask(new MSRect(5, 6, 7, 8), SpectrumType.BPI_CHROMATOGRAM);

            // extract decodes the single result, which here equals a result built from the first
            // task's range and TIC type.
            assertEquals(new ChroExtractionTaskResult(new MSRect(1, 2, 3, 4), SpectrumType.TIC_CHROMATOGRAM), client.extract(first));

            // extractRaw sends one task, so the returned map has one entry.
            assertEquals(1, results(client.extractRaw(second)).size());

            CompositeChroExtractionTask grouped = new CompositeChroExtractionTask();
            grouped.getTasks().add(first);
            grouped.getTasks().add(second);
            // The group holds two tasks, so the map has two entries; the second task's entry is
            // decoded to check that it holds the second task's range and BPI type.
            Map<ChroExtractionTaskId, String> groupedResults = results(client.extractRawGrouped(grouped));
            assertEquals(new ChroExtractionTaskResult(new MSRect(5, 6, 7, 8), SpectrumType.BPI_CHROMATOGRAM),
                    MessagingSerialization.deserialize(groupedResults.get(new ChroExtractionTaskId(second.getUniqueId())),
                            ChroExtractionTaskResult.class));
            assertEquals(2, groupedResults.size());
        } finally {
            worker.shutdown();
            // Deletes the reply queue named after this test's queue on the local broker.
            new RabbitAdmin(new CachingConnectionFactory("localhost")).deleteQueue(queue + "-reply");
        }
    }
}
