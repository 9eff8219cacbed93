package su.obvaza.ads.common.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This marker is used to mark REST methods that do not use authentication.
 * <p>
 * Usage example:
 *
 * <pre>
 * &#64;AnonymRestMethod
 * public ResponseEntity&lt;String&gt; publicEndpoint() {
 *     // This method will be accessible without authentication
 *     return ResponseEntity.ok("Public data");
 * }
 * </pre>
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface AnonymRestMethod {
}
