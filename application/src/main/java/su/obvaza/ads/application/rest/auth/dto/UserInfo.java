/*
 * Sign-in response: the authenticated user name and the role name resolved for it.
 */
package su.obvaza.ads.application.rest.auth.dto;

public record UserInfo(String name, String role) {
}
