package su.obvaza.ads.device.service.sorting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The sort orders of the Cash Server's device list, by the names of the CS device fields.
 */
@Getter
@Setter
@ToString
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class CsDeviceSorting extends Sortable {

    /**
     * A null field is left out of the order. With every field null, the handler's default fields
     * apply.
     */
    private Sorting id;

    private Sorting name;

    private Sorting type;

    private Sorting parentId;

    private Sorting localityId;

    private Sorting regionId;

}
