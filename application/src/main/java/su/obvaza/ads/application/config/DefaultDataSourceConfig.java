/*
 * Builds the main PostgreSQL connection pool, named defaultTaskPool, from db.* properties, each
 * with a default.
 */
package su.obvaza.ads.application.config;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DefaultDataSourceConfig {

    @Bean
    @Primary
    public HikariDataSource defaultDataSource(
            @Value("${db.url:127.0.0.1:5432/ads}") String url,
            @Value("${db.username:netroot}") String user,
            @Value("${db.password:db-password-placeholder}") String password,
            @Value( "${db.max.pool.size:50}") Integer maxTreads,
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
        dataSource.setPoolName("defaultTaskPool");
        // The idle floor of 10 is fixed in code, unlike the maximum; the other two pools set no
        // minimum idle.
        dataSource.setMinimumIdle(10);
        dataSource.setMaximumPoolSize(maxTreads);
        dataSource.setMaxLifetime(maxLiveTime);
        dataSource.setKeepaliveTime(keepAliveTime);
        dataSource.setValidationTimeout(validationTime);
        dataSource.setConnectionTimeout(connectionTimeout);
        dataSource.setIdleTimeout(idleTimeout);
        // Hikari runs this query to check that a connection is alive.
        dataSource.setConnectionTestQuery("SELECT 1");
        dataSource.setJdbcUrl("jdbc:postgresql://" + url);
        return dataSource;
    }
}
