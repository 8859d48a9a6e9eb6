/*
 * Contract for chromatogram extraction clients: a decoded single-task call, a raw single-task
 * call, and a raw call for a composite of tasks.
 */
package computations;

import com.lanteno.tasks.api.workflow.input.ChroExtractionTask;
import com.lanteno.tasks.api.workflow.input.CompositeChroExtractionTask;
import com.lanteno.tasks.api.workflow.output.ChroExtractionTaskResult;
import com.lanteno.tasks.api.workflow.output.RawChroExtractionResult;

public interface MessagingComputationsClient {
    ChroExtractionTaskResult extract(ChroExtractionTask task);
    RawChroExtractionResult extractRaw(ChroExtractionTask task);
    RawChroExtractionResult extractRawGrouped(CompositeChroExtractionTask task);
}
