package su.obvaza.ads.device.integration.cashserver;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Runs tasks that call the Cash Server as its technical user (settings cs.tech.user and cs.tech.password).
 */
@Component
public class CsTechUserExecutor {

    @Value("${cs.tech.user:}")
    private String user;

    @Value("${cs.tech.password:}")
    private String password;

    /**
     * Only the user is checked, so a blank password still counts as configured.
     */
    public boolean isConfigured() {
        return StringUtils.isNotBlank(user);
    }

    /**
     * The context is replaced, not changed in place, so the finally block restores the caller's
     * authentication even if the task throws. This affects only the context of the current thread.
     */
    public void runAsTechUser(Runnable task) {
        final SecurityContext previous = SecurityContextHolder.getContext();
        final SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(new UsernamePasswordAuthenticationToken(user, password));
        SecurityContextHolder.setContext(context);
        try {
            task.run();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }
}
