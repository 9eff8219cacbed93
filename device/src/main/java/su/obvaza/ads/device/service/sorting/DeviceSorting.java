/*
 * Holds an optional sort rule per device attribute; the inherited getSorting turns the set fields
 * into a map keyed by field name.
 */
package su.obvaza.ads.device.service.sorting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class DeviceSorting extends Sortable {

    /**
     * A null field means this attribute is left out of the sort, because getSorting skips it.
     */
    private Sorting status;

    private Sorting localityId;

    private Sorting name;

    private Sorting shopId;

    private Sorting tagIds;

    private Sorting type;

    private Sorting uploadSpeedLimit;

    private Sorting id;

}
