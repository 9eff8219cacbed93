package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Replaces every occurrence of the partner and the placement identifiers in the
 * given text with a constant mask, so that the integration doesn't leak them
 * through logs and error messages.
 */
@Component
public class SpSecretMasker {
    public static final String SECRET_MASK = "***";

    private final List<String> secrets;

    public SpSecretMasker(@Value("${smart-placement.partner-id:}") String partnerId,
                          @Value("${smart-placement.placement-id:}") String placementId) {
        // Blank identifiers are dropped so they are never searched for, and an identifier set
        // twice is kept once.
        this.secrets = Stream.of(partnerId, placementId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }

    public String mask(String text) {
        // Null and empty input come back unchanged.
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        String masked = text;
        for (String secret : secrets) {
            // The replacement is literal, not a regex, so special characters in an identifier need
            // no escaping.
            masked = masked.replace(secret, SECRET_MASK);
        }
        return masked;
    }
}
