/*
 * Makes the RSocket server support session resumption.
 */
package su.obvaza.ads.application.config;

import io.rsocket.core.Resume;

import java.time.Duration;

import org.springframework.boot.rsocket.server.RSocketServerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RScoketConfig {

    @Bean
    public RSocketServerCustomizer rSocketResume(){
        // A client that drops its connection can resume the same session if it reconnects within
        // two minutes; after that the session state is dropped.
        final Resume resume = new Resume().sessionDuration(Duration.ofMinutes(2));
        return rSocketServer -> rSocketServer.resume(resume);
    }
}
