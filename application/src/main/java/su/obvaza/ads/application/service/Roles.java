/*
 * Supplies the two granted authorities given to authenticated users, each held as a shared
 * singleton.
 */
package su.obvaza.ads.application.service;

import java.io.Serial;

import org.springframework.security.core.GrantedAuthority;

public final class Roles {

  private Roles() {}

  /**
   * getAuthority carries Spring Security's ROLE_ prefix so that hasRole checks match, while
   * getRoleName gives the bare name, e.g. ROLE_ADMIN versus ADMIN.
   */
  public static final ADMIN_ROLE ADMIN = new ADMIN_ROLE();
  public static final MARKETER_ROLE MARKETER = new MARKETER_ROLE();

  private static final class ADMIN_ROLE implements NamedGrantedAuthority {
    @Serial private static final long serialVersionUID = -2598640930697224057L;

    @Override
    public String getAuthority() {
      return "ROLE_ADMIN";
    }

    @Override
    public String getRoleName() {
      return "ADMIN";
    }
  }

  private static final class MARKETER_ROLE implements NamedGrantedAuthority {
    @Serial private static final long serialVersionUID = 2617240908715044841L;

    @Override
    public String getAuthority() {
      return "ROLE_MARKETER";
    }

    @Override
    public String getRoleName() {
      return "MARKETER";
    }
  }

  /**
   * Adds the unprefixed role name alongside the standard authority string.
   */
  public interface NamedGrantedAuthority extends GrantedAuthority {
    String getRoleName();
  }
}
