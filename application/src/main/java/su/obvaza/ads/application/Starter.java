/*
 * Starts the Spring Boot application with Liquibase auto-configuration turned off. Before the
 * context starts, it sets system properties for the session cookie path, the Hibernate PostgreSQL
 * dialect and extra characters Tomcat accepts in query strings.
 */
package su.obvaza.ads.application;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;

@Slf4j
@SpringBootApplication(exclude = { LiquibaseAutoConfiguration.class })
public class Starter {
    public static void main(String[] args) {
        // These are set before SpringApplication.run, so the environment it builds already
        // contains them, and system properties outrank values from application property files.
        System.setProperty("server.servlet.session.cookie.path", "/ads");
        System.setProperty("spring.jpa.properties.hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
        System.setProperty("server.tomcat.relaxed-query-chars","|,{,},[,],^");
        SpringApplication.run(Starter.class, args);
        log.debug("Swagger UI is located at http://127.0.0.1:8024/ads/api/swagger-ui/index.html");
    }
}
