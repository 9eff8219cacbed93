/*
 * Wires the deferred-task pipeline. A dedicated connection pool backs a database message queue
 * named deferred_tasks. A factory holds every TaskProcessor bean in the context. An executor polls
 * the queue and hands each message to the factory's processors. The connection task processor is
 * declared here as one of those processors and is therefore collected into the factory's list.
 */
package su.obvaza.ads.application.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.ads.common.config.ConfigProvider;
import su.obvaza.ads.common.encription.KeyStorage;
import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.queue.MessageQueue;
import su.obvaza.ads.sharecontent.persistance.repository.DeviceConfigRepository;
import su.obvaza.ads.sharecontent.service.task.executor.DeferredTaskExecutor;
import su.obvaza.ads.sharecontent.service.task.executor.TaskProcessor;
import su.obvaza.ads.sharecontent.service.task.executor.TaskProcessorFactory;
import su.obvaza.ads.sharecontent.service.task.executor.processor.connection.ConnectionTaskProcessor;

@Configuration
public class DeferredTaskConfig {

    @Bean
    public HikariDataSource deferredTaskSource(
            @Value("${db.url:127.0.0.1:5432/ads}") String url,
            @Value("${db.username:netroot}") String user,
            @Value("${db.password:db-password-placeholder}") String password,
            @Value( "${deferred.task.executor.threads:10}") Integer maxTreads,
            @Value( "${db.max.live.time:300000}") long maxLiveTime,
            @Value( "${db.keep.alive.time:30000}") long keepAliveTime,
            @Value( "${db.validation.time:5000}") long validationTime,
            @Value( "${db.connection.timeout:40000}") long connectionTimeout,
            @Value( "${db.idle.timeout:300000}") long idleTimeout
    ) {
        final HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        // This pool sets no minimum idle, unlike defaultTaskPool, so Hikari's own default applies.
        dataSource.setPoolName("deferredTaskPool");
        dataSource.setMaximumPoolSize(maxTreads);
        dataSource.setMaxLifetime(maxLiveTime);
        dataSource.setKeepaliveTime(keepAliveTime);
        dataSource.setValidationTimeout(validationTime);
        dataSource.setConnectionTimeout(connectionTimeout);
        dataSource.setIdleTimeout(idleTimeout);
        dataSource.setConnectionTestQuery("SELECT 1");
        dataSource.setJdbcUrl("jdbc:postgresql://" + url);
        return dataSource;
    }

    @Bean
    public MessageQueue deferredTaskQueue(@Qualifier("deferredTaskSource") DataSource dataSource) {
        // The qualifier pins the queue to deferredTaskSource; an unqualified DataSource would
        // resolve to the primary pool instead.
        return MessageQueue.createOrOpen(dataSource, "deferred_tasks");
    }

    @Bean
    public TaskProcessorFactory factory(
            List<TaskProcessor> processors,
            @Value( "${deferred.task.message.processing.timeout.days:7}") Integer timeout
    ) {
        // The timeout comes from a property whose name gives the unit as days, with a default of
        // 7. Each TaskProcessor bean, including connectionTaskProcessor below, is registered in
        // the order Spring supplies the list.
        TaskProcessorFactory factory = new TaskProcessorFactory(timeout);
        for (TaskProcessor processor: processors) {
            factory.registerProcessor(processor);
        }
        return factory;
    }

    @Bean
    public DeferredTaskExecutor deferredTaskExecutor(
            @Qualifier("deferredTaskQueue") MessageQueue messageQueue,
            TaskProcessorFactory taskProcessorFactory,
            @Value( "${deferred.task.executor.work.interval:1000}") Long workInterval,
            @Value( "${deferred.task.executor.sync.interval:1000}") Long syncInterval,
            @Value( "${deferred.task.executor.threads:10}") Integer maxTreads
    ) {
        // run() is called while the bean is being created and its result is returned, so
        // processing starts as soon as this bean is built, during context startup.
        return new DeferredTaskExecutor(messageQueue, taskProcessorFactory, workInterval, syncInterval, maxTreads).run();
    }

    @Bean
    public ConnectionTaskProcessor connectionTaskProcessor(
            ConfigProvider configProvider,
            KeyStorage keyStorage,
            EventPublisher eventPublisher,
            DeviceConfigRepository deviceConfigRepository
    ) {
        return new ConnectionTaskProcessor(configProvider, keyStorage, eventPublisher, deviceConfigRepository);
    }
}
