/*
 * Reads every task waiting on a queue without consuming it and passes the list to a TaskAnalyzer.
 * The constructor builds a Spring context from poller.xml, keeps its converters and opens one raw
 * RabbitMQ connection for the poller's lifetime. Each poll opens a channel on that connection and
 * fetches messages until the queue reports none. It converts them, then asks the broker to
 * redeliver them before closing the channel.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.TaskAnalyzer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.support.MessagePropertiesConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TaskPoller {
    private static final Logger LOG = Logger.getLogger(TaskPoller.class);

    private final ConnectionSettings connectionSettings;
    private final TaskAnalyzer taskAnalyzer;

    private MessageConverter messageConverter;
    private MessagePropertiesConverter messagePropertiesConverter;
    private Connection connection;

    TaskPoller(ConnectionSettings connectionSettings, TaskAnalyzer taskAnalyzer) throws IOException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
        context.setConfigLocation("classpath*:poller.xml");
        this.connectionSettings = connectionSettings;
        context.getEnvironment().getPropertySources().addLast(new CustomPropertySource(connectionSettings, "poller"));
        context.refresh();
        this.taskAnalyzer = taskAnalyzer;
        ConnectionFactory connectionFactory = context.getBean(ConnectionFactory.class);
        messageConverter = context.getBean(MessageConverter.class);
        messagePropertiesConverter = context.getBean(MessagePropertiesConverter.class);
        try {
            // A connection timeout is rethrown as IOException, the only checked type the
            // constructor declares.
            connection = connectionFactory.newConnection();
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
        LOG.info("Ready to poll tasks at " + connectionSettings.getRabbitHost() + " for queue " + connectionSettings
                .getQueueName());
    }

    public void poll() {
        try {
            List<AbstractTask> tasks = getTasks(connectionSettings.getQueueName());
            // The analyzer may be null; tasks are still fetched and returned to the queue, and
            // only the analysis is skipped.
            if(taskAnalyzer != null) {
                taskAnalyzer.analyzeTasks(tasks);
            }
        } catch (IOException e) {
            // Failures are only logged, so poll never throws IOException to its caller and the
            // analyzer is not called for that round.
            LOG.error("Can't poll tasks", e);
        }
    }

    private List<AbstractTask> getTasks(String queueName) throws IOException {
        List<AbstractTask> taskList = new ArrayList<>();
        Channel channel = null;
        try {
            channel = connection.createChannel();
            // With autoAck false, each fetched message stays unacknowledged, and the broker does
            // not hand it out again on this channel. That lets the loop end once every ready
            // message has been fetched once.
            GetResponse response = channel.basicGet(queueName, false);
            while (response != null) {
                //MessageProperties converted to spring amqp MessageProperties
                MessageProperties messageProperties = messagePropertiesConverter.toMessageProperties(response.getProps(),
                                                                                                     response.getEnvelope(),
                                                                                                     StandardCharsets.UTF_8.name());
                //Message converted to spring amqp Message
                org.springframework.amqp.core.Message springMessage = new org.springframework.amqp.core.Message(response
                        .getBody(), messageProperties);
                // Payloads that do not convert to an AbstractTask are left out of the list but are
                // still returned to the queue in the finally block.
                Object newTask = messageConverter.fromMessage(springMessage);
                if (newTask instanceof AbstractTask) {
                    taskList.add((AbstractTask) newTask);
                }
                response = channel.basicGet(queueName, false);
            }
        } catch (IOException e) {
            // An I/O error ends the loop, and the tasks gathered so far are still returned.
            LOG.error("Error parsing tasks for " + queueName, e);
        } finally {
            if (channel != null && channel.isOpen()) {
                // Redelivers all unacknowledged messages of this channel, so polling leaves the
                // queue's contents in place for its consumers.
                channel.basicRecover();
                try {
                    channel.close();
                } catch (TimeoutException e) {
                    throw new IOException(e);
                }
            }
        }
        return taskList;
    }

}
