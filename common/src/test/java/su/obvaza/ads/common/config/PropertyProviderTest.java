/*
 * Tests PropertyProvider against the test database. A stored value comes back in the type of the
 * default that is passed, and random keys keep the tests from reading each other's rows.
 */
package su.obvaza.ads.common.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import su.obvaza.ads.common.TestDatabase;

class PropertyProviderTest {

    private final PropertyProvider provider = new PropertyProvider(TestDatabase.dataSource());

    {
        // JUnit creates one instance per test method, so the migration runs before every test.
        provider.migrate();
    }

    @Test
    void readsAStoredValueAsTheTypeOfItsDefault() {
        String key = "test." + UUID.randomUUID();
        assertThat(provider.getProperty(key, 60)).isEqualTo(60);

        provider.setProperty(key, 15);
        assertThat(provider.getProperty(key, 60)).isEqualTo(15);
        assertThat(provider.getProperty(key, 60L)).isEqualTo(15L);
        // A string default reads the stored 15 back as the text "15".
        assertThat(provider.getProperty(key, "")).isEqualTo("15");

        provider.setProperty(key, 20);
        assertThat(provider.getProperty(key, 60)).isEqualTo(20);
    }

    @Test
    void refusesAnUnsupportedTypeOrANullDefault() {
        String key = "test." + UUID.randomUUID();
        provider.setProperty(key, 1.5);
        // A Double default is refused even though the value is stored, and a null default is
        // refused as it gives no type.
        assertThatThrownBy(() -> provider.getProperty(key, 1.0)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> provider.getProperty(key, null)).isInstanceOf(IllegalArgumentException.class);
    }
}
