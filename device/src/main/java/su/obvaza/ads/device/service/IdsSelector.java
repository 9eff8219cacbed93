/*
 * Selector variant picked by type IDS, holding explicit device ids.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IdsSelector extends DeviceSelector {
    private List<String> ids;
}
