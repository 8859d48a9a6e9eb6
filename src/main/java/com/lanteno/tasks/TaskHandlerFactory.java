/*
 * Static entry points that choose a TaskHandler constructor by the type of the handler argument,
 * plus one that creates a TaskPoller. Each getTaskHandler call builds a new context and starts
 * consuming before it returns.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.MessageHandler;
import com.lanteno.tasks.api.SingleMessageHandler;
import com.lanteno.tasks.api.TaskAnalyzer;
import com.lanteno.tasks.api.TaskPriceEstimate;
import com.lanteno.tasks.api.TaskRemover;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TaskHandlerFactory {

    private static final Logger LOG = Logger.getLogger(TaskHandlerFactory.class);

    /**
     * For handlers whose result should go back to the sender as a reply.
     */
    public static <TASK extends AbstractTask, RESULT> TaskHandler getTaskHandler(ConnectionSettings connectionSettings,
                                                                                 MessageHandler<TASK, RESULT> messageHandler) {
        return new TaskHandler(connectionSettings, messageHandler);
    }

    /**
     * For handlers that only consume tasks and reply with nothing.
     */
    public static <TASK> TaskHandler getTaskHandler(ConnectionSettings connectionSettings,
                                                    SingleMessageHandler<TASK> messageHandler) {
        return new TaskHandler(connectionSettings, messageHandler);
    }

    public static TaskHandler getTaskHandler(ConnectionSettings connectionSettings,
                                             TaskRemover taskRemover) {
        return new TaskHandler(connectionSettings, taskRemover);
    }

    public static <TASK extends AbstractTask> TaskHandler getTaskHandler(ConnectionSettings connectionSettings,
                                                                         TaskPriceEstimate<TASK> taskPriceEstimate) {
        return new TaskHandler(connectionSettings, taskPriceEstimate);
    }

    public static TaskPoller getTaskPoller(ConnectionSettings connectionSettings,
                                           TaskAnalyzer taskAnalyzer) throws IOException {
        TaskPoller taskPoller = null;
        // The constructor's IOException, which also covers a connection timeout, is logged and
        // rethrown unchecked. Callers therefore see a RuntimeException wrapping it rather than the
        // declared IOException.
        try {
            taskPoller = new TaskPoller(connectionSettings, taskAnalyzer);
        } catch (IOException e) {
            LOG.error("Can't create TaskPoller", e);
            throw new RuntimeException(e);
        }
        return taskPoller;
    }
}
