/*
 * Writes sync log entries to sp_sync_log with plain JDBC instead of through JPA. insertAll
 * suspends any caller transaction and opens a new one. Inside it, the method can turn off
 * synchronous commit for that transaction and then sends every entry as one batched INSERT.
 * setParameters maps each entry onto the sixteen placeholders in column order, with setInteger and
 * setLong binding SQL NULL for absent numbers.
 */
package su.obvaza.ads.smartplacement.persistance.repository;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import su.obvaza.ads.smartplacement.persistance.entity.SpSyncLog;

/**
 * Пишет пачку записей журнала синхронизации SmartPlacement пакетным INSERT в своей,
 * короткой транзакции: журнал не делит живые транзакции синхронизации.
 */
@Component
@Slf4j
public class SpSyncLogWriter {

    /**
     * This is a placeholder expression whose value defaults to true when the property is unset, so
     * asynchronous commit is on unless it is switched off.
     */
    public static final String ASYNC_COMMIT_PROPERTY = "${smart-placement.sync-log.async-commit:true}";

    /**
     * The column order here must match parameter indexes 1 to 16 in setParameters. Adding a column
     * means changing both places.
     */
    private static final String INSERT_SQL = """
            INSERT INTO sp_sync_log (created_at, level, stage, run_id, shop_id, shop_code, http_method,
                                     endpoint, http_status, attempt, content_id, external_id, ads_file_id,
                                     error_type, exception_text, message)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""";

    /**
     * Отключает ожидание сброса WAL при коммите записей журнала: при падении могут потеряться последние записи.
     */
    private static final String ASYNC_COMMIT_SQL = "SET LOCAL synchronous_commit = off";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;

    @Value(ASYNC_COMMIT_PROPERTY)
    private boolean asyncCommit;

    public SpSyncLogWriter(JdbcTemplate jdbcTemplate, PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW makes the log insert commit or roll back on its own, so a rollback of the
        // caller's sync transaction does not discard entries already written here.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    public void insertAll(List<SpSyncLog> entries) {
        // An empty list returns before any transaction is opened.
        if (entries.isEmpty()) {
            return;
        }
        transactionTemplate.executeWithoutResult(status -> {
            if (asyncCommit) {
                // SET LOCAL lasts only until the current transaction ends, so it has to run inside
                // this callback and before the batch.
                jdbcTemplate.execute(ASYNC_COMMIT_SQL);
            }
            jdbcTemplate.batchUpdate(INSERT_SQL, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    setParameters(ps, entries.get(i));
                }

                @Override
                public int getBatchSize() {
                    // The whole list goes out as a single batch, and setValues is called for each
                    // index from 0 to size - 1.
                    return entries.size();
                }
            });
        });
    }

    private static void setParameters(PreparedStatement ps, SpSyncLog entry) throws SQLException {
        // createdAt must not be null, because Timestamp.valueOf throws NullPointerException on a
        // null argument and that fails the whole batch.
        ps.setTimestamp(1, Timestamp.valueOf(entry.getCreatedAt()));
        // Enums are stored by name, and a null level or stage is written as SQL NULL.
        ps.setString(2, entry.getLevel() == null ? null : entry.getLevel().name());
        ps.setString(3, entry.getStage() == null ? null : entry.getStage().name());
        ps.setString(4, entry.getRunId());
        ps.setString(5, entry.getShopId());
        ps.setString(6, entry.getShopCode());
        ps.setString(7, entry.getHttpMethod());
        ps.setString(8, entry.getEndpoint());
        setInteger(ps, 9, entry.getHttpStatus());
        setInteger(ps, 10, entry.getAttempt());
        ps.setString(11, entry.getContentId());
        ps.setString(12, entry.getExternalId());
        setLong(ps, 13, entry.getAdsFileId());
        ps.setString(14, entry.getErrorType());
        ps.setString(15, entry.getExceptionText());
        ps.setString(16, entry.getMessage());
    }

    /**
     * A boxed null cannot go through setInt, so it is bound as SQL NULL of type INTEGER. setLong
     * below does the same with BIGINT.
     */
    private static void setInteger(PreparedStatement ps, int index, Integer value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    private static void setLong(PreparedStatement ps, int index, Long value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, value);
        }
    }

}
