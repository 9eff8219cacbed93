/*
 * String filter entry tagged STRING; by default it has an empty value list, is not excluded and
 * uses no regex.
 */
package su.obvaza.ads.device.integration.cashserver.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class StringFilter {
    private String objectType = "STRING";
    private List<String> values = new ArrayList<>();
    private Boolean exclude = false;
    private Boolean useRegex = false;
}
