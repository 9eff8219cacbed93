/*
 * Applies the smart-placement Liquibase changelog to the injected DataSource once Spring has
 * constructed this bean, so the schema is brought up to date during context startup. A connection
 * is borrowed for the update and closed afterwards. Any failure is rethrown as an
 * IllegalStateException, which fails bean initialization.
 */
package su.obvaza.ads.smartplacement.persistance;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;

import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component("migrateSmartPlacementRunner")
@RequiredArgsConstructor
public class MigrateRunner {
    private final DataSource dataSource;

    @PostConstruct
    public void run() {
        try (var connect = this.dataSource.getConnection()) {
            // Liquibase runs inside a child scope that adds no attributes of its own.
            Scope.child(new HashMap<>(), () -> {
                Database dataBase = DatabaseFactory.getInstance()
                        .findCorrectDatabaseImplementation(new JdbcConnection(connect));
                Liquibase liquibase
                        = new Liquibase("db-changelogs/db-changelog-smart-placement.yaml", new ClassLoaderResourceAccessor(), dataBase);
                // An empty Contexts object places no context filter on which changesets run.
                liquibase.update(new Contexts());
            });
        } catch (Exception ex) {
            // Checked and runtime exceptions from the connection or the update end up here alike.
            throw new IllegalStateException("Can not migrate the database", ex);
        }
    }
}
