package su.obvaza.ads.common.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This marker is used to mark REST controller classes
 * whose methods should be processed by authentication system. For methods with
 * {@link AnonymRestMethod} marker, the authentication checks are skipped.
 */

@Target(ElementType.TYPE)
public @interface Marker {
}
