/*
 * Lombok-backed holder of one nullable Boolean value to filter on.
 */
package su.obvaza.ads.common.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BooleanFilter implements ValueFilter {

  private Boolean filter;

}
