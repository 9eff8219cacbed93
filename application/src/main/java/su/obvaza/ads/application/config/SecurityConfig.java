/*
 * Configures HTTP security. A few documentation, sign-in and health paths, plus PUT device
 * registration, are open, and every other request needs an authenticated user. CSRF protection is
 * off. Spring Security never creates a session itself, and one user may hold at most one session.
 * Logout clears the session and cookie. An unauthenticated request gets a plain 401 instead of a
 * redirect.
 */
package su.obvaza.ads.application.config;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.session.HttpSessionEventPublisher;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * Matched against the request path within the application, so the /ads servlet context path
     * set in Starter is not part of these patterns.
     */
    private static final String[] WHITE_LIST = {
            "/sign-in",
            "/v3/api-docs/**",
            "/swagger-ui/**",
            "/actuator/health"
    };

    /**
     * Publishes session-destroyed events to the Spring context; the maximumSessions limit depends
     * on these to learn when a session has ended.
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        return new HttpSessionEventPublisher();
    }

    @Bean
    public SecurityFilterChain filterChain(final HttpSecurity http) throws Exception {
        return http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sessionManagement -> sessionManagement
                        .sessionCreationPolicy(SessionCreationPolicy.NEVER)
                        .maximumSessions(1))
                .authorizeHttpRequests(requests -> requests
                        .requestMatchers(WHITE_LIST).permitAll()
                        .requestMatchers(HttpMethod.PUT, "/devices/registration").permitAll()
                        .anyRequest().authenticated()
                )
                .logout(logout -> logout
                        .invalidateHttpSession(true)
                        .clearAuthentication(true)
                        .deleteCookies("JSESSIONID")
                        .permitAll())
                .exceptionHandling(exceptions -> exceptions
                        .authenticationEntryPoint((request, response, authException) -> {
                                // Sends a bare 401 error response instead of redirecting to a
                                // login page.
                                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        })
                )
                .build();
    }
}
