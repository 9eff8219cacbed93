package su.obvaza.ads.common;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The test database that .ci/run creates: ads_test on this machine's PostgreSQL.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static DataSource dataSource() {
        // Fixed local URL and credentials; the tests cannot connect unless that database is
        // running.
        return new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/ads_test", "ads", "ads");
    }
}
