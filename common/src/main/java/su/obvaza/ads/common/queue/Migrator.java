/*
 * Creates or updates one queue table by running a classpath Liquibase changelog against a
 * connection from the data source. It reports the outcome as a boolean rather than throwing.
 */
package su.obvaza.ads.common.queue;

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

@Slf4j
@RequiredArgsConstructor
public class Migrator
{
    private final DataSource dataSource;

    /**
     * Returns true once the update finishes. Returns false after logging any failure, including a
     * failure to open the connection.
     */
    public boolean migrate(String tableName) {
        try (Connection connect = dataSource.getConnection()) {
            Scope.child(new HashMap<>(), () -> {
                Database dataBase = DatabaseFactory.getInstance()
                        .findCorrectDatabaseImplementation(new JdbcConnection(connect));
                Liquibase liquibase = new Liquibase("db.changelogs/queue/db.changelog-message-queue.yaml",
                        new ClassLoaderResourceAccessor(),
                        dataBase);

                // The table name is both a changelog parameter and the active context, so the
                // changelog can name the table and select changesets by it.
                liquibase.setChangeLogParameter("tableName", tableName);
                liquibase.update(new Contexts(tableName));
            });

            return true;
        } catch (Exception ex) {
            log.error("", ex);
            return false;
        }
    }
}
