/*
 * Selector variant picked by type FILTERS, holding a DeviceFilter and an idsExclude list of
 * strings.
 */
package su.obvaza.ads.device.service;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.device.service.filter.DeviceFilter;

@Data
@NoArgsConstructor
public class FiltersSelector extends DeviceSelector {
    private DeviceFilter filter;
    private List<String> idsExclude;
}
