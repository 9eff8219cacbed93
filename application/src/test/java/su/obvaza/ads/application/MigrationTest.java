package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import su.obvaza.ads.common.config.PropertyProvider;

/**
 * A schema that can't be laid stops the start instead of leaving the program on a database it never migrated.
 */
class MigrationTest {

    /**
     * Nothing listens on port 1, so every connection attempt fails and each migration meets an
     * unreachable database.
     */
    private final DataSource unreachable = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:1/ads", "ads", "ads");

    @Test
    void failsTheStartWhenAModuleCanNotMigrateItsSchema() {
        List<Runnable> migrations = List.of(
                new PropertyProvider(unreachable)::migrate,
                new su.obvaza.ads.content.persistance.MigrateRunner(unreachable)::run,
                new su.obvaza.ads.sharecontent.persistance.MigrateRunner(unreachable)::run,
                new su.obvaza.ads.smartplacement.persistance.MigrateRunner(unreachable)::run);

        // Each module has to throw IllegalStateException instead of logging the failure and
        // letting the start go on.
        migrations.forEach(migration -> assertThatThrownBy(migration::run).isInstanceOf(IllegalStateException.class));
    }
}
