/*
 * Authenticates a login and password against a remote server at baseUrl and turns the reply into a
 * Spring Security Authentication carrying either the ADMIN or the MARKETER role, or into one of
 * three AuthError kinds. login posts a User body to /v2/login, checks the returned block and
 * expiry flags and the ADMIN_CONTROL_CENTER right, and sends client errors through
 * handleException. A new RestTemplate is built on each call, so calls share no state.
 */
package su.obvaza.ads.application.service;

import static java.lang.Boolean.TRUE;

import io.vavr.control.Either;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RequiredArgsConstructor
public class CsAuthService {

  private final String baseUrl;

  /**
   * Left holds the failure and right the authenticated token, which keeps the raw password as its
   * credentials. Correct credentials are still refused when the user is blocked or the password is
   * expiring.
   */
  public Either<AuthError, Authentication> login(String login, String password) {
    var userReq = new User();
    userReq.setLogin(login);
    userReq.setPassword(password);

    var restTemplate = new RestTemplate();

    try {
      ResponseEntity<User> userResponse =
          restTemplate.postForEntity(baseUrl + "/v2/login", userReq, User.class);
      if (userResponse.getStatusCode() == HttpStatus.OK) {
        var user = userResponse.getBody();
        // TRUE.equals treats a null flag as false, so a reply that omits either flag does not
        // block the user.
        if (TRUE.equals(user.getIsBlocked()) || TRUE.equals(user.getPasswordExpiring())) {
          return Either.left(new AuthError.UserBlocked());
        }
        // Only a right whose value is exactly TRUE grants ADMIN; false or null falls through to
        // MARKETER.
        if (TRUE.equals(user.getUserRights().get("ADMIN_CONTROL_CENTER").getValue())) {
          return Either.right(
              new UsernamePasswordAuthenticationToken(
                  login, password, Collections.singletonList(Roles.ADMIN)));
        }
        return Either.right(
            new UsernamePasswordAuthenticationToken(
                login, password, Collections.singletonList(Roles.MARKETER)));
      } else {
        // Any status other than 200 that reaches this point is reported as the server being
        // unavailable.
        return Either.left(new AuthError.NoCsAccessError());
      }
    } catch (HttpClientErrorException ex) {
      log.debug("", ex);
      return Either.left(handleException(ex));
    } catch (ResourceAccessException ex) {
      // Raised when the server cannot be reached, for example on a refused connection or a
      // timeout, so it is logged at error level, unlike client errors.
      log.error("", ex);
      return Either.left(new AuthError.NoCsAccessError());
    }
  }

  /**
   * Maps 400 to wrong credentials and 423 Locked to a blocked user; every other client error
   * becomes NoCsAccessError.
   */
  private static AuthError handleException(HttpClientErrorException ex) {
    if (ex.getStatusCode() == HttpStatus.BAD_REQUEST) {
      return new AuthError.LoginOrPasswordIncorrect();
    }
    if (ex.getStatusCode() == HttpStatus.LOCKED) {
      return new AuthError.UserBlocked();
    }
    return new AuthError.NoCsAccessError();
  }

  /**
   * Sealed, so callers can switch over exactly these three kinds; getMessage returns a fixed key
   * rather than a sentence.
   */
  public sealed interface AuthError {
    String getMessage();

    final class NoCsAccessError implements AuthError {
      @Override
      public String getMessage() {
        return "CashServerUnavailable";
      }
    }

    final class LoginOrPasswordIncorrect implements AuthError {
      @Override
      public String getMessage() {
        return "LoginOrPasswordIsIncorrect";
      }
    }

    final class UserBlocked implements AuthError {
      @Override
      public String getMessage() {
        return "UserIsBlocked";
      }
    }
  }

  @Data
  public static class User {
    private String login;

    private String password;

    /**
     * Keyed by right name, e.g. ADMIN_CONTROL_CENTER; it stays empty unless the response fills it.
     */
    private Map<String, PropertiesUserRight> userRights = new ConcurrentHashMap<>();

    private Boolean isBlocked = false;

    private Boolean passwordExpiring = false;
  }

  @Data
  public static class PropertiesUserRight {

    private Integer rightOrder;

    private TypeUserRight typeUserRight;

    private Boolean value;
  }

  public enum TypeUserRight {
    GENERAL("GENERAL"),
    LM_SECTION("LM_SECTION"),
    LM_ROLE("LM_ROLE"),
    CONTROL_CENTER("CONTROL_CENTER"),
    HIDDEN("HIDDEN"),
    CONSULTANT_APP("CONSULTANT_APP");

    private final String value;

    TypeUserRight(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matches case-sensitively on the stored value and returns null, not an exception, for unknown
     * text.
     */
    public static TypeUserRight fromValue(String text) {
      for (TypeUserRight b : TypeUserRight.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }
  }
}
