/*
 * Applies the Liquibase changelog db/changelogs/general/db-changelog-general.yaml, loaded from the
 * classpath, to the database behind the given DataSource. Success is reported as a boolean rather
 * than thrown.
 */
package su.obvaza.ads.common.config;

import java.sql.Connection;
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

@RequiredArgsConstructor
@Slf4j
public class Migrator {

    private final DataSource dataSource;

    public boolean migrate() {
        try (Connection connect = dataSource.getConnection()) {
            // Liquibase work runs inside a child Scope with no extra scope values; the JDBC
            // connection stays open until update finishes and is closed by the outer try.
            Scope.child(new HashMap<>(), () -> {
                Database dataBase = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connect));
                Liquibase liquibase = new Liquibase(
                        "db/changelogs/general/db-changelog-general.yaml",
                        new ClassLoaderResourceAccessor(),
                        dataBase);
                // An empty Contexts applies changesets without filtering them by context.
                liquibase.update(new Contexts());
            });

            return true;
        } catch (Exception ex) {
            // Any failure, including a failed changeset, is logged and reported as false.
            log.error("", ex);
            return false;
        }
    }
}
