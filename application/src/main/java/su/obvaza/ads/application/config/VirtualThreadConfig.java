/*
 * Enables Spring asynchronous method execution and exposes an executor bean named
 * virtualExecutorService that starts a new virtual thread for each submitted task, with no pooling
 * or thread limit.
 */
package su.obvaza.ads.application.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class VirtualThreadConfig {

    @Bean(name = "virtualExecutorService")
    public ExecutorService virtualTaskExecutor() {
        return Executors.newVirtualThreadPerTaskExecutor();
    }
}
