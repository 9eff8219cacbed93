/*
 * Spring Security expression strings granting access to admins, or to admins and marketers.
 */
package su.obvaza.ads.common.api;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RoleAccessConstants {

    public static final String ROLE_ADMIN_OR_MARKETER = "hasAnyRole('ADMIN', 'MARKETER')";

    public static final String ROLE_ADMIN = "hasRole('ADMIN')";
}
