/*
 * Gates periodic device unloads by a time-of-day window. The constructor reads the period in
 * seconds and the start and end times from properties. The trigger returned by determineTrigger
 * decides how often startUnload runs, and startUnload calls the exchanger only inside the window.
 * setActiveWindow stores a new window and applies it at once.
 */
package su.obvaza.ads.sharecontent.service.rsync;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Optional;

import lombok.Getter;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.config.PropertyProvider;
import su.obvaza.ads.common.time.TimeProvider;

@Component
public class RsyncScheduler {

    private static final String INTERVAL_PROPERTY = "rsync.scheduler.period";
    private static final Integer DEFAULT_INTERVAL = 60;

    private static final String START_PROPERTY = "rsync.scheduler.startTime";
    private static final String DEFAULT_START = "00:00:00";

    private static final String END_PROPERTY = "rsync.scheduler.endTime";
    private static final String DEFAULT_END = "23:59:59";

    private final RsyncExchanger exchanger;
    private final PropertyProvider propertyProvider;
    private final PeriodicTrigger trigger;

    @Getter
    private LocalTime startTime;
    @Getter
    private LocalTime endTime;

    public RsyncScheduler(
            RsyncExchanger rsyncExchanger,
            PropertyProvider propertyProvider
    ) {
        this.exchanger = rsyncExchanger;
        this.propertyProvider = propertyProvider;
        // The period is read only once. Changing the property later does not change the trigger
        // until a new scheduler is built, and the default is 60 seconds.
        this.trigger = new PeriodicTrigger(Duration.ofSeconds(propertyProvider.getProperty(INTERVAL_PROPERTY, DEFAULT_INTERVAL)));
        this.startTime = LocalTime.parse(propertyProvider.getProperty(START_PROPERTY, DEFAULT_START));
        this.endTime = LocalTime.parse(propertyProvider.getProperty(END_PROPERTY, DEFAULT_END));
    }

    public void startUnload() {
        if (isActiveWindow()) {
            exchanger.exchange();
        }
    }

    public Trigger determineTrigger() {
        return this.trigger;
    }

    private boolean isActiveWindow() {
        LocalTime now = TimeProvider.nowLocalDateTime().toLocalTime();
        // Both bounds are inclusive. Because there is no wrap past midnight, a window from 22:00
        // to 06:00 never matches. With the defaults, a moment such as 23:59:59.5 is after the end
        // and is skipped.
        return !now.isBefore(startTime) && !now.isAfter(endTime);
    }

    public void setActiveWindow(LocalTime startTime, LocalTime endTime) {
        // A null bound is reset to its default, so passing null for both restores the full-day
        // window.
        LocalTime nullSafeStartTime = Optional.ofNullable(startTime).orElse(LocalTime.parse(DEFAULT_START));
        LocalTime nullSafeEndTime = Optional.ofNullable(endTime).orElse(LocalTime.parse(DEFAULT_END));

        // The values are written to the property provider before the fields are assigned, so the
        // parsers in the constructor read the same window back later.
        propertyProvider.setProperty(START_PROPERTY, nullSafeStartTime.toString());
        propertyProvider.setProperty(END_PROPERTY, nullSafeEndTime.toString());

        this.startTime = nullSafeStartTime;
        this.endTime = nullSafeEndTime;
    }

}
