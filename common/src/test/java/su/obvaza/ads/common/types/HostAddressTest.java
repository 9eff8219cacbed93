/*
 * Tests HostAddress.fromString. A host with or without a port parses and prints back unchanged,
 * and a missing port reads as null. Bad text or a port out of range gives the matching error on
 * the left.
 */
package su.obvaza.ads.common.types;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class HostAddressTest {

    @Test
    void parsesAHostWithOrWithoutAPort() {
        assertThat(HostAddress.fromString("10.0.0.5:49152").get().address()).isEqualTo("10.0.0.5:49152");
        HostAddress plain = HostAddress.fromString("player-1.shop").get();
        assertThat(plain.getPort()).isNull();
        assertThat(plain.address()).isEqualTo("player-1.shop");
    }

    @Test
    void refusesABadFormatOrAPortOutOfRange() {
        assertThat(HostAddress.fromString("host:port").getLeft()).isInstanceOf(HostAddress.HostAddressError.InvalidFormat.class);
        assertThat(HostAddress.fromString("a b").getLeft()).isInstanceOf(HostAddress.HostAddressError.InvalidFormat.class);
        // 70000 is above the largest port, 65535, and 0 is below the accepted range.
        assertThat(HostAddress.fromString("host:70000").getLeft()).isInstanceOf(HostAddress.HostAddressError.IllegalPortRange.class);
        assertThat(HostAddress.fromString("host:0").getLeft()).isInstanceOf(HostAddress.HostAddressError.IllegalPortRange.class);
    }
}
