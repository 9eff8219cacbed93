/*
 * Holds one boolean field filter whose objectType tag stays BOOLEAN.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import lombok.Data;

@Data
public class BooleanCsFilter {
    private String objectType = "BOOLEAN";
    private Boolean checked;
    private Boolean exclude;
}
