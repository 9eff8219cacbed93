/*
 * Credentials body posted to sign-in: user name and plain password.
 */
package su.obvaza.ads.application.rest.auth.dto;

public record LoginRequest(String userName, String password) {
}
