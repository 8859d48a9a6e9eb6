/*
 * Task input that names two queues, one of them for datacube fetch work. Only the datacube fetch
 * queue name can change after construction, through its setter.
 */
package com.lanteno.tasks.api.workflow.input;

public class ProcessAnalysisSessionTask extends ProteinSearchTask {
    private String queueName;
    private String queueDatacubeFetchName;

    /**
     * The protected no-argument constructor leaves both queue names null and the inherited search
     * fields at their defaults.
     */
    protected ProcessAnalysisSessionTask() {
    }

    public ProcessAnalysisSessionTask(String queueName, String queueDatacubeFetchName) {
        this.queueName = queueName;
        this.queueDatacubeFetchName = queueDatacubeFetchName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getQueueDatacubeFetchName() {
        return queueDatacubeFetchName;
    }

    public void setQueueDatacubeFetchName(String queueDatacubeFetchName) {
        this.queueDatacubeFetchName = queueDatacubeFetchName;
    }
}
