/*
 * Handles session login and logout over REST. Sign-in asks CsAuthService to check the credentials.
 * On failure it writes a JSON error with status 400 straight to the response. On success it stores
 * the Authentication in a fresh security context, saves that context into the HTTP session so
 * later requests are authenticated, and returns the user name with one role. Sign-out passes the
 * current request to Spring's logout handler.
 */
package su.obvaza.ads.application.rest.auth;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.apache.http.entity.ContentType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.application.rest.auth.dto.LoginRequest;
import su.obvaza.ads.application.rest.auth.dto.UserInfo;
import su.obvaza.ads.application.service.CsAuthService;
import su.obvaza.ads.application.service.Roles;
import su.obvaza.ads.common.api.handler.HttpError;

@RequiredArgsConstructor
@RestController
public class AuthEndpoint {

    private final CsAuthService csAuthService;
    /**
     * Session-backed repository; without saving into it the login would not be stored in the
     * session for later requests.
     */
    private final SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
    private final SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();

    @PostMapping(value = "/sign-in")
    public UserInfo postSignIn(@RequestBody LoginRequest loginRequest,
                               HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        final Either<CsAuthService.AuthError, Authentication> authenticationResult =
                csAuthService.login(loginRequest.userName(), loginRequest.password());

        // On a Left result the error message fills both HttpError fields, and the JSON is written
        // to the response by hand before returning null.
        if (authenticationResult.isLeft()) {
            response.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            response.getWriter().write(new HttpError(authenticationResult.getLeft().getMessage(), authenticationResult.getLeft().getMessage()).json());
            return null;
        }

        // A new empty context is built rather than changing the current one, then set on this
        // thread and persisted to the session; saving has to come after setAuthentication or the
        // session would receive an unauthenticated context.
        final var context = SecurityContextHolder.createEmptyContext();
        final var authentication = authenticationResult.get();

        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        securityContextRepository.saveContext(context, request, response);

        // The role is the name of the first NamedGrantedAuthority in iteration order, and other
        // authority types are skipped; for example a plain authority followed by a
        // NamedGrantedAuthority yields the latter's role name, and with none the role is UNKNOWN.
        return new UserInfo(
                authentication.getName(),
                authentication.getAuthorities()
                        .stream()
                        .filter(a -> a instanceof Roles.NamedGrantedAuthority)
                        .map(a -> (Roles.NamedGrantedAuthority) a)
                        .map(Roles.NamedGrantedAuthority::getRoleName)
                        .findFirst()
                        .orElse("UNKNOWN")
        );
    }

    @DeleteMapping(value = "/sign-in")
    public void deleteSignIn(Authentication authentication, HttpServletRequest request, HttpServletResponse response) {
        // Spring's logout handler clears the security context and, by default, invalidates the
        // HTTP session created at sign-in.
        logoutHandler.logout(request, response, authentication);
    }
}
