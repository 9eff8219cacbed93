/*
 * Sets up asynchronous event publishing. It has its own connection pool, named eventTaskPool, and
 * a database message queue named events on that pool. An AsyncEventPublisher reads from the queue,
 * configured with a polling interval and a thread count. Other configurations inject this single
 * EventPublisher: listener subscription, deferred-task processing and playlist cleanup.
 */
package su.obvaza.ads.application.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.ads.common.event.EventPublisher;
import su.obvaza.ads.common.event.async.AsyncEventPublisher;
import su.obvaza.ads.common.queue.MessageQueue;

@Configuration
public class EventConfig {

    @Bean
    public DataSource eventDataSource(
            @Value("${db.url:127.0.0.1:5432/ads}") String url,
            @Value("${db.username:netroot}") String user,
            @Value("${db.password:db-password-placeholder}") String password,
            @Value( "${event.publisher.threads:10}") Integer threads,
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
        dataSource.setPoolName("eventTaskPool");
        dataSource.setMaximumPoolSize(threads);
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
    public MessageQueue eventMessageQueue(@Qualifier("eventDataSource") DataSource dataSource) {
        // The queue name events separates these messages from the deferred_tasks queue, which uses
        // a different pool.
        return MessageQueue.createOrOpen(dataSource, "events");
    }

    @Bean
    public EventPublisher publisher(
            @Qualifier("eventMessageQueue") MessageQueue messageQueue,
            @Value( "${event.publisher.interval:10}") Integer interval,
            @Value( "${event.publisher.threads:10}") Integer threads
    ) {
        // The interval defaults to 10; its unit depends on AsyncEventPublisher.
        return new AsyncEventPublisher(messageQueue, interval, threads);
    }
}
