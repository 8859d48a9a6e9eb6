/*
 * Consumes messages from a RabbitMQ queue and hands each converted payload to one of four kinds of
 * caller-supplied handler. Every constructor follows the same path. getContext builds a Spring
 * context from parser.xml, fed by the connection settings. getListenerContainer declares the
 * exchange, queue and binding when the queue is absent, and configures an unstarted listener
 * container. The constructor then wraps the handler in a private adapter, installs it as the
 * listener and starts the container. The container stays in a field so that start and shutdown can
 * control consumption later.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.ConnectionSettings;
import com.lanteno.tasks.api.MessageHandler;
import com.lanteno.tasks.api.RemoveFromQueueTask;
import com.lanteno.tasks.api.SingleMessageHandler;
import com.lanteno.tasks.api.TaskPrice;
import com.lanteno.tasks.api.TaskPriceEstimate;
import com.lanteno.tasks.api.TaskRemover;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.amqp.rabbit.support.MessagePropertiesConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class TaskHandler {
    private static final Logger LOG = Logger.getLogger(TaskHandler.class);
    /**
     * Retry limits for broker operations run through the admin's template: up to 10 attempts, with
     * waits that start at 500 ms, double each time and are capped at 10000 ms.
     */
    private static final int RABBIT_CONNECTION_RETRY_ATTEMPTS = 10;
    private static final int INITIAL_CONNECTION_RETRY_INTERVAL = 500;
    private static final double CONNECTION_RETRY_MULTIPLIER = 2.0;
    private static final int MAX_CONNECTION_RETRY_INTERVAL = 10000;
    /**
     * Passed to the container as the number of retries it makes when declaring its queue fails as
     * consumers start.
     */
    private static final int DECLARATION_RETRIES = 10;

    /**
     * The one container this handler owns; start and shutdown act only on it.
     */
    private SimpleMessageListenerContainer container;

    <TASK extends AbstractTask, RESULT> TaskHandler(ConnectionSettings connectionSettings, MessageHandler<TASK, RESULT> messageHandler) {
        // Each constructor builds its own context, so each handler gets its own instances of the
        // connection factory, converters and task executor beans.
        ClassPathXmlApplicationContext context = getContext(connectionSettings);
        LOG.info("# Creating listener container.");
        container = getListenerContainer(connectionSettings, context);
        LOG.info("# Setting message listener. ");
        // MessageListenerAdapter calls the delegate's handleMessage method with the payload
        // converted by the context's MessageConverter. A non-null return value, here the handler's
        // RESULT, is sent back as a reply to the message's reply-to address.
        container.setMessageListener(new MessageListenerAdapter(new MessageHandlerAdapter(messageHandler),
                context.getBean(MessageConverter.class)));
        LOG.info("# Starting listener container.");
        // Needed because getListenerContainer turns auto-startup off; consumption begins only
        // here.
        container.start();
        LOG.info(
                "Started listening for tasks on " + connectionSettings.getRabbitHost() + " for queue " + connectionSettings
                        .getQueueName());
    }

    <TASK> TaskHandler(ConnectionSettings connectionSettings, SingleMessageHandler<TASK> messageHandler) {
        ClassPathXmlApplicationContext context = getContext(connectionSettings);
        container = getListenerContainer(connectionSettings, context);
        // The adapter's handleMessage returns void, so these tasks never get a reply.
        container.setMessageListener(new MessageListenerAdapter(new SingleMessageHandlerAdapter(messageHandler),
                context.getBean(MessageConverter.class)));
        container.start();
        LOG.info(
                "Started listening for tasks on " + connectionSettings.getRabbitHost() + " for queue " + connectionSettings
                        .getQueueName());
    }

    TaskHandler(ConnectionSettings connectionSettings, TaskRemover taskRemover) {
        ClassPathXmlApplicationContext context = getContext(connectionSettings);
        container = getListenerContainer(connectionSettings, context);
        // Payloads reach the remover as RemoveFromQueueTask, and no reply is sent.
        container.setMessageListener(new MessageListenerAdapter(new TaskRemoverAdapter(taskRemover),
                context.getBean(MessageConverter.class)));
        container.start();
        LOG.info("Started listening for removal tasks on " + connectionSettings.getRabbitHost() + " for queue " + connectionSettings
                .getQueueName());
    }

    <T extends AbstractTask> TaskHandler(ConnectionSettings connectionSettings, TaskPriceEstimate<T> taskPriceEstimate) {
        ClassPathXmlApplicationContext context = getContext(connectionSettings);
        container = getListenerContainer(connectionSettings, context);
        // The TaskPrice returned by the estimate is sent back as the reply to each estimation
        // task.
        container.setMessageListener(new MessageListenerAdapter(new TaskPriceEstimateAdapter(taskPriceEstimate),
                context.getBean(MessageConverter.class)));
        container.start();
        LOG.info("Started listening for estimation tasks on " + connectionSettings.getRabbitHost() + " for queue "
                + connectionSettings.getQueueName());
    }

    public void start() {
        if (container != null) {
            // Starts only a stopped container, so repeated calls do nothing.
            if (!container.isRunning()) {
                container.start();
            }
        }
    }

    public void shutdown() {
        if (container != null) {
            // Shuts down only a running container; a second call does nothing.
            if (container.isRunning()) {
                container.shutdown();
            }
        }
    }

    /**
     * Prepares the broker side and returns a configured but unstarted container. It also assigns
     * the container field, which the constructors then set to the same object.
     */
    private SimpleMessageListenerContainer getListenerContainer(ConnectionSettings connectionSettings,
                                                                ClassPathXmlApplicationContext context) {
        LOG.info("# Retrieving connection factory...");
        ConnectionFactory connectionFactory = context.getBean(ConnectionFactory.class);
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        LOG.info("# Setting up rabbit template. ");
        // The admin's own template gets the retry template, so the queue lookup and the
        // declarations below retry with backoff while the broker is unreachable.
        RabbitTemplate rabbitTemplate = rabbitAdmin.getRabbitTemplate();
        LOG.info("# Setting retry template.");
        rabbitTemplate.setRetryTemplate(createRetryTemplate());
        LOG.info("# Getting queue properties.");
        // RabbitAdmin returns null when the queue does not exist, which triggers the declarations
        // below; an existing queue is used as it is.
        Properties queueProperties = rabbitAdmin.getQueueProperties(connectionSettings.getQueueName());
        LOG.info("# Queue properties retrieved: " + queueProperties);
        if (queueProperties == null) {
            // The exchange, queue and binding all reuse the queue name. The exchange is
            // non-durable and is deleted automatically once unused.
            Exchange exchange = new DirectExchange(connectionSettings.getQueueName(), false, true);
            LOG.info("# Declaring exchange");
            rabbitAdmin.declareExchange(exchange);
            // Non-durable, non-exclusive and auto-deleted: the queue does not survive a broker
            // restart and goes away after its last consumer disconnects.
            Queue queue = new Queue(connectionSettings.getQueueName(), false, false, true);
            LOG.info("# Declaring queue");
            rabbitAdmin.declareQueue(queue);
            // Binds the queue to the same-named direct exchange with the queue name as routing
            // key. Messages published there with that key therefore land in the queue.
            Binding binding = new Binding(connectionSettings.getQueueName(), Binding.DestinationType.QUEUE,
                    connectionSettings.getQueueName(), connectionSettings.getQueueName(), null);
            LOG.info("# Declaring binding");
            rabbitAdmin.declareBinding(binding);
        }
        LOG.info("# Creating message listener container.");
        container = new SimpleMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setQueueNames(connectionSettings.getQueueName());
        container.setMessagePropertiesConverter(context.getBean(MessagePropertiesConverter.class));
        // Left off so that the container begins consuming only when the constructor calls start.
        container.setAutoStartup(false);
        container.setAutoDeclare(true);
        container.setDeclarationRetries(DECLARATION_RETRIES);
        // AUTO acknowledges each message once the listener returns normally; if the handler
        // throws, the message is rejected instead.
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        // Consumer threads come from the context's TaskExecutor bean.
        container.setTaskExecutor(context.getBean(TaskExecutor.class));
        return container;
    }

    /**
     * Worked example: 10 attempts allow up to 9 waits, namely 500, 1000, 2000, 4000 and 8000 ms,
     * then 10000 ms four times after the cap. That adds up to 55.5 seconds before the last failure
     * propagates.
     */
    private RetryTemplate createRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();

        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(INITIAL_CONNECTION_RETRY_INTERVAL);
        backOffPolicy.setMultiplier(CONNECTION_RETRY_MULTIPLIER);
        backOffPolicy.setMaxInterval(MAX_CONNECTION_RETRY_INTERVAL);
        retryTemplate.setBackOffPolicy(backOffPolicy);

        SimpleRetryPolicy simpleRetryPolicy = new SimpleRetryPolicy();
        simpleRetryPolicy.setMaxAttempts(RABBIT_CONNECTION_RETRY_ATTEMPTS);
        retryTemplate.setRetryPolicy(simpleRetryPolicy);
        
        return retryTemplate;
    }

    /**
     * Creates a fresh context from every parser.xml on the classpath (classpath*), plus a property
     * source built from the connection settings and the name parser.
     */
    private ClassPathXmlApplicationContext getContext(ConnectionSettings connectionSettings) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
        context.setConfigLocation("classpath*:parser.xml");
        // Added last, so it has the lowest precedence among the environment's sources. It must be
        // registered before refresh, because refresh resolves placeholders while creating beans.
        context.getEnvironment().getPropertySources().addLast(new CustomPropertySource(connectionSettings, "parser"));
        context.refresh();
        return context;
    }

    /**
     * Only the method name handleMessage matters here: MessageListenerAdapter finds it by
     * reflection and passes in the converted payload.
     */
    private class MessageHandlerAdapter<T extends AbstractTask, R> {
        private MessageHandler<T, R> messageHandler;

        MessageHandlerAdapter(MessageHandler<T, R> messageHandler) {
            this.messageHandler = messageHandler;
        }

        public R handleMessage(T t) {
            return messageHandler.onMessage(t);
        }
    }

    private class SingleMessageHandlerAdapter<T> {
        private SingleMessageHandler<T> messageHandler;

        SingleMessageHandlerAdapter(SingleMessageHandler<T> messageHandler) {
            this.messageHandler = messageHandler;
        }

        public void handleMessage(T t) {
            messageHandler.onMessage(t);
        }
    }

    private class TaskRemoverAdapter {
        private TaskRemover taskRemover;

        TaskRemoverAdapter(TaskRemover taskRemover) {
            this.taskRemover = taskRemover;
        }

        public void handleMessage(RemoveFromQueueTask t) {
            taskRemover.removeTask(t);
        }
    }

    private class TaskPriceEstimateAdapter<T extends AbstractTask> {
        private TaskPriceEstimate<T> taskPriceEstimate;

        TaskPriceEstimateAdapter(TaskPriceEstimate<T> taskPriceEstimate) {
            this.taskPriceEstimate = taskPriceEstimate;
        }

        public TaskPrice handleMessage(T t) {
            return taskPriceEstimate.estimateTask(t);
        }
    }
}
