/*
 * Checks sign-in through the Cash Server. A session signs in and out over HTTP, and wrong
 * passwords and blocked users get distinct error codes. CsAuthService, built directly on the Cash
 * Server's URL, reports either the role or the kind of refusal.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import su.obvaza.ads.application.service.CsAuthService;

class AuthTest extends ApplicationTest {

    @Test
    void signsInThroughTheCashServerAndOut() {
        Session admin = new Session();
        Answer answer = admin.send("POST", "/sign-in", "{\"userName\":\"admin\",\"password\":\"admin\"}");
        assertThat(answer.json().path("role").asText()).isEqualTo("ADMIN");
        assertThat(answer.json().path("name").asText()).isEqualTo("admin");
        // /shops answers 200 while the session is signed in; after DELETE /sign-in, the same
        // Session gets 401.
        assertThat(admin.get("/shops").status()).isEqualTo(200);

        assertThat(admin.send("DELETE", "/sign-in", null).status()).isEqualTo(200);
        assertThat(admin.get("/shops").status()).isEqualTo(401);
    }

    @Test
    void refusesAWrongPasswordAndABlockedUser() {
        Answer wrong = new Session().send("POST", "/sign-in", "{\"userName\":\"admin\",\"password\":\"nope\"}");
        assertThat(wrong.status()).isEqualTo(400);
        assertThat(wrong.json().path("code").asText()).isEqualTo("LoginOrPasswordIsIncorrect");

        Answer blocked = new Session().send("POST", "/sign-in", "{\"userName\":\"blocked\",\"password\":\"blocked\"}");
        assertThat(blocked.status()).isEqualTo(400);
        assertThat(blocked.json().path("code").asText()).isEqualTo("UserIsBlocked");
    }

    @Test
    void csAuthServiceTellsTheRoleAndEachRefusal() {
        CsAuthService service = new CsAuthService("http://127.0.0.1:%s/CSrest/rest/".formatted(CASH_SERVER.port()));

        assertThat(service.login("admin", "admin").get().getAuthorities()).extracting("authority").containsExactly("ROLE_ADMIN");
        assertThat(service.login("marketer", "marketer").get().getAuthorities()).extracting("authority").containsExactly("ROLE_MARKETER");
        // The user expired is refused as UserBlocked, the same kind of refusal as a blocked user.
        assertThat(service.login("expired", "expired").getLeft()).isInstanceOf(CsAuthService.AuthError.UserBlocked.class);
        assertThat(service.login("marketer", "admin").getLeft()).isInstanceOf(CsAuthService.AuthError.LoginOrPasswordIncorrect.class);
        // A base URL that the test expects to be unreachable yields an error value whose message
        // is CashServerUnavailable, not a thrown exception.
        assertThat(new CsAuthService("http://127.0.0.1:9/CSrest/rest/").login("admin", "admin").getLeft().getMessage())
                .isEqualTo("CashServerUnavailable");
    }
}
