/*
 * Names a property to order by and a direction, either ascending or descending, with
 * Lombok-generated accessors.
 */
package su.obvaza.ads.common.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sort {

    private String property;

    private DIRECTION direction;

    public enum DIRECTION {
        ASC, DESC
    }

}
