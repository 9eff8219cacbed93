/*
 * Holds an optional sort rule per playlist attribute, read through the inherited getSorting, which
 * keys each set field by its Java field name, such as dateFrom or week.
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
public class PlaylistSorting extends Sortable {

    private Sorting dateFrom;

    private Sorting dateTo;

    private Sorting height;

    private Sorting id;

    private Sorting name;

    private Sorting timeFrom;

    private Sorting timeTo;

    private Sorting width;

    private Sorting week;

}
