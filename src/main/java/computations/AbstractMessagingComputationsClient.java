/*
 * Sends chromatogram extraction tasks through a ManageableMessagingClient that takes only
 * composite tasks. Single tasks are wrapped into a one-element CompositeChroExtractionTask before
 * sending. extract then decodes the reply down to one ChroExtractionTaskResult, while extractRaw
 * and extractRawGrouped return the raw reply unchanged. Each call logs its task and elapsed time
 * at debug level, and subclasses supply the messaging client through the constructor.
 */
package computations;

import com.lanteno.tasks.api.ManageableMessagingClient;
import com.lanteno.tasks.api.workflow.input.ChroExtractionTask;
import com.lanteno.tasks.api.workflow.input.CompositeChroExtractionTask;
import com.lanteno.tasks.api.workflow.output.ChroExtractionTaskResult;
import com.lanteno.tasks.api.workflow.output.CompositeRawChroExtractionResult;
import com.lanteno.tasks.api.workflow.output.RawChroExtractionResult;

import computations.impl.MessagingSerialization;

import org.apache.log4j.Logger;

public abstract class AbstractMessagingComputationsClient implements MessagingComputationsClient {

    private static final Logger LOGGER = Logger.getLogger(AbstractMessagingComputationsClient.class);

    /**
     * Shared with subclasses; every extraction call goes through its send method, which returns
     * the reply as its result.
     */
    protected final ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> messagingClient;

    protected AbstractMessagingComputationsClient(ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> messagingClient) {
        this.messagingClient = messagingClient;
    }

    /**
     * Decodes in two steps. The raw payload is deserialized into a map from task id to serialized
     * result, then only the first value the map iterates is deserialized into a
     * ChroExtractionTaskResult. Other entries are ignored, and an empty map makes next() throw
     * NoSuchElementException. Being static, it needs no client instance.
     */
    public static ChroExtractionTaskResult fromRawCompositeResult(RawChroExtractionResult rawResult) {
        CompositeRawChroExtractionResult compositeResult = MessagingSerialization.deserialize(rawResult.getSerializedChroExtractionResult(), CompositeRawChroExtractionResult.class);
        final String resultString = compositeResult.getTaskIdToSerializedResult().values().iterator().next();
        return MessagingSerialization.deserialize(resultString, ChroExtractionTaskResult.class);
    }

    /**
     * Wraps one task in a new composite so it fits the client's composite-only send.
     */
    private static CompositeChroExtractionTask toComposite(ChroExtractionTask task) {
        CompositeChroExtractionTask compositeChroExtractionTask = new CompositeChroExtractionTask();
        compositeChroExtractionTask.getTasks().add(task);
        return compositeChroExtractionTask;
    }

    @Override
    public ChroExtractionTaskResult extract(ChroExtractionTask task) {
        LOGGER.debug("Extracting chromatograms. Task: " + task);
        // Wall-clock milliseconds, used only for the debug timing message.
        long start = System.currentTimeMillis();

        final CompositeChroExtractionTask composite = toComposite(task);
        final RawChroExtractionResult rawResponse = messagingClient.send(composite);

        LOGGER.debug("Received response from the client in " + (System.currentTimeMillis() - start) + "ms.");
        return fromRawCompositeResult(rawResponse);
    }

    @Override
    public RawChroExtractionResult extractRaw(ChroExtractionTask task) {
        LOGGER.debug("Extracting raw chromatograms. Task: " + task);
        long start = System.currentTimeMillis();

        final CompositeChroExtractionTask composite = toComposite(task);
        final RawChroExtractionResult rawResponse = messagingClient.send(composite);

        LOGGER.debug("Received response from the client in " + (System.currentTimeMillis() - start) + "ms.");
        return rawResponse;
    }

    @Override
    public RawChroExtractionResult extractRawGrouped(CompositeChroExtractionTask task) {
        LOGGER.debug("Extracting grouped chromatograms. Task: " + task);
        long start = System.currentTimeMillis();

        final RawChroExtractionResult rawResponse = messagingClient.send(task);

        LOGGER.debug("Received response from the client in " + (System.currentTimeMillis() - start) + "ms.");
        return rawResponse;
    }

}
