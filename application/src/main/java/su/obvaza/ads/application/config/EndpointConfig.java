/*
 * Scans the device and content API packages for endpoint components and registers the exception
 * resolver that turns exceptions into REST responses.
 */
package su.obvaza.ads.application.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

import su.obvaza.ads.common.api.handler.RestResponseStatusExceptionResolver;

@Configuration
@ComponentScan(basePackages = { "su.obvaza.ads.device.api", "su.obvaza.ads.content.api" })
public class EndpointConfig {

    // Exposed through its base type so Spring MVC treats it as a HandlerExceptionResolver.
    @Bean
    public AbstractHandlerExceptionResolver restResponseStatusExceptionResolver(){
        return new RestResponseStatusExceptionResolver();
    }
}
