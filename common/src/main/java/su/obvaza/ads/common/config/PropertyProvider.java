/*
 * Key-value settings kept in a property table, with the schema brought up to date by Migrator once
 * the bean is constructed. getProperty converts the stored text to the type of its default value,
 * while setProperty upserts the value's string form.
 */
package su.obvaza.ads.common.config;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class PropertyProvider {

    private final DataSource dataSource;

    @PostConstruct
    public void migrate() {
        // Throwing here fails bean initialisation instead of leaving the table missing for later
        // reads.
        if (!new Migrator(dataSource).migrate()) {
            throw new IllegalStateException("Can not migrate the database");
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String key, final T defaultValue) {
        // The default's runtime class picks the conversion, so it cannot be null.
        if (defaultValue == null) {
            throw new IllegalArgumentException("Default value can not be null");
        }

        try (Connection connection = dataSource.getConnection();
                PreparedStatement stamtSelect = connection.prepareStatement("SELECT value FROM property WHERE key = ?")) {
            stamtSelect.setString(1, key);

            try (ResultSet rs = stamtSelect.executeQuery()) {
                if (rs.next()) {
                    // Only String, Integer and Long defaults are supported. A default of 10 with
                    // stored text "25" returns 25. Non-numeric text throws NumberFormatException,
                    // and a Boolean default throws IllegalArgumentException, but only when a row
                    // exists.
                    if (defaultValue.getClass().isAssignableFrom(String.class)) {
                        return (T) rs.getString(1);
                    } else  if (defaultValue.getClass().isAssignableFrom(Integer.class)) {
                        return (T) Integer.valueOf(rs.getString(1));
                    } else  if (defaultValue.getClass().isAssignableFrom(Long.class)) {
                        return (T) Long.valueOf(rs.getString(1));
                    } else {
                        throw new IllegalArgumentException("Type %s not supported".formatted(defaultValue.getClass()));
                    }
                }

                return defaultValue;
            }
        } catch (SQLException e) {
            // A database error is logged and treated like a missing key.
            log.error("", e);
        }

        return defaultValue;
    }

    public <T> void setProperty(final String key, final T value) {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement stamtInsert = connection.prepareStatement("INSERT INTO property (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = EXCLUDED.value")) {
            stamtInsert.setString(1, key);
            // Values are stored as toString text, so value must be non-null, and Integer or Long
            // values read back through the matching default type.
            stamtInsert.setString(2, value.toString());
            stamtInsert.execute();
        } catch (SQLException e) {
            // Unlike reads, write failures propagate to the caller.
            throw new IllegalStateException("Can not save property " + key, e);
        }
    }
}
