/*
 * Enables Spring scheduling and registers the rsync unload job, with its trigger supplied by
 * RsyncScheduler.
 */
package su.obvaza.ads.application.config;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import su.obvaza.ads.sharecontent.service.rsync.RsyncScheduler;

@Configuration
@EnableScheduling
@RequiredArgsConstructor
public class SchedulerConfig implements SchedulingConfigurer {

    public final RsyncScheduler rsyncScheduler;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // determineTrigger is called once at registration, so the trigger is fixed at startup;
        // startUnload runs each time that trigger fires.
        taskRegistrar.addTriggerTask(rsyncScheduler::startUnload, rsyncScheduler.determineTrigger());
    }
}
