/*
 * Gives access to computations messaging parts defined in a Spring XML context, either by fetching
 * a ready client or handler by bean name or by assembling a client for caller-named queues.
 * Assembly takes the context's two RabbitTemplate beans, declares the reply queue and points the
 * main template at it. It then starts a listener container that feeds replies back into that
 * template.
 */
package computations.impl;

import com.lanteno.msexplorer.messaging.internal.CommonManageableMessagingClient;
import com.lanteno.tasks.api.ManageableMessagingClient;
import com.lanteno.tasks.api.MessageHandlerWithCallback;
import com.lanteno.tasks.api.workflow.input.CompositeChroExtractionTask;
import com.lanteno.tasks.api.workflow.output.RawChroExtractionResult;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ComputationsMessagingService {
    public static final String APP_CONTEXT_LOCATION = "classpath*:common/computations.config.xml";
    public static final String AMQP_TEMPLATE_BEAN = "amqpTemplate";
    public static final String AMQP_REMOVE_TEMPLATE_BEAN = "amqpComputationsRemoveTemplate";

    public static final String COMPUTATIONS_MESSAGING_CLIENT_BEAN = "computationsMessagingClient";
    public static final String COMPUTATIONS_MESSAGE_HANDLER_BEAN = "computationsMessageHandler";

    private final ApplicationContext context;

    /**
     * Loads the Spring context once at construction; the bean lookups below fail if it lacks the
     * named beans.
     */
    public ComputationsMessagingService(String contextPath) {
        this.context = new ClassPathXmlApplicationContext(contextPath);
    }

    public ComputationsMessagingService() {
        this.context = new ClassPathXmlApplicationContext(APP_CONTEXT_LOCATION);
    }

    /**
     * Uses no context: it starts a listener on the reply queue and returns a client over the given
     * templates and queues that decodes replies as RawChroExtractionResult.
     */
    public static ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> getMessagingClient(RabbitTemplate rabbitTemplate, RabbitTemplate rabbitRemoveTemplate, Queue sendQueue, Queue replyQueue, Queue removeQueue, int consumersCount) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        // With auto-startup off nothing consumes until the explicit initialize and start below,
        // which both run before the client is returned.
        container.setAutoStartup(false);
        container.setConnectionFactory(rabbitTemplate.getConnectionFactory());
        // The template itself is the listener, so messages arriving on the reply queue are handed
        // to it to be matched with its pending requests.
        container.setMessageListener(rabbitTemplate);
        container.setConcurrentConsumers(consumersCount);
        container.setQueues(replyQueue);
        container.initialize();
        container.start();

        return new CommonManageableMessagingClient<>(rabbitTemplate, rabbitRemoveTemplate, sendQueue, replyQueue, removeQueue, RawChroExtractionResult.class);
    }

    public ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> messagingClient() {
        return (ManageableMessagingClient) context.getBean(COMPUTATIONS_MESSAGING_CLIENT_BEAN);
    }

    public MessageHandlerWithCallback<CompositeChroExtractionTask, RawChroExtractionResult> messageHandler() {
        return (MessageHandlerWithCallback) context.getBean(COMPUTATIONS_MESSAGE_HANDLER_BEAN);
    }

    public ManageableMessagingClient<CompositeChroExtractionTask, RawChroExtractionResult> messagingClientForQueue(String sendQueueName, String repliesQueueName, String removesQueueName) {
        RabbitTemplate rabbitTemplate = (RabbitTemplate) context.getBean(AMQP_TEMPLATE_BEAN);
        RabbitTemplate rabbitRemoveTemplate = (RabbitTemplate) context.getBean(AMQP_REMOVE_TEMPLATE_BEAN);
        Queue sendQueue = new Queue(sendQueueName);
        Queue replyQueue = new Queue(repliesQueueName);
        Queue removeQueue = new Queue(removesQueueName);
        RabbitAdmin rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
        rabbitAdmin.declareQueue(replyQueue);
        // Set before the container is built on this same template; this changes the template bean
        // fetched from the context.
        rabbitTemplate.setReplyQueue(replyQueue);
        // Each client made this way runs 400 concurrent consumers on its reply queue.
        return getMessagingClient(rabbitTemplate, rabbitRemoveTemplate, sendQueue, replyQueue, removeQueue, 400);
    }

}
