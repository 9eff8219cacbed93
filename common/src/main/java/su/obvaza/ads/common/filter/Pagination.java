package su.obvaza.ads.common.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of a list: {@code offset} is the index of the page, {@code size} the number of items in it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pagination {

  private Integer offset = 0;

  /**
   * Defaults give the first page holding every item, since size is Integer.MAX_VALUE.
   */
  private Integer size = Integer.MAX_VALUE;
}
