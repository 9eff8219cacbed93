/*
 * Holds text and boolean filter criteria on device fields. Lombok generates the builder, getters
 * and setters, equality and both constructors, so it can be built field by field or all at once.
 */
package su.obvaza.ads.device.service.filter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.TextFilter;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CsDeviceFilter {
    private TextFilter localityId;
    private TextFilter name;
    private TextFilter regionId;
    private TextFilter shopId;
    private TextFilter type;
    private TextFilter id;
    private BooleanFilter isImport;
}
