/*
 * Binds the shared messaging computations client base to a messaging client typed for composite
 * chro extraction tasks and raw chro extraction results, adding no behaviour.
 */
package computations.impl;

import com.lanteno.tasks.api.ManageableMessagingClient;
import com.lanteno.tasks.api.workflow.input.CompositeChroExtractionTask;
import com.lanteno.tasks.api.workflow.output.RawChroExtractionResult;

import computations.AbstractMessagingComputationsClient;

public class ChroExtractionClient extends AbstractMessagingComputationsClient {
    public ChroExtractionClient(ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> messagingClient) {
        super(messagingClient);
    }

}
