/*
 * Without signing in, the health endpoint reports UP and the Swagger UI page loads, while the
 * settings endpoint answers 401.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class StartTest extends ApplicationTest {

    @Test
    void comesUpHealthyAndAsksForASession() {
        Session anonymous = new Session();
        assertThat(anonymous.get("/actuator/health").json().path("status").asText()).isEqualTo("UP");
        assertThat(anonymous.get("/swagger-ui/index.html").status()).isEqualTo(200);
        assertThat(anonymous.get("/settings").status()).isEqualTo(401);
    }
}
