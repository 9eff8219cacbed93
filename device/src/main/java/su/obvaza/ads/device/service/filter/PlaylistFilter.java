/*
 * Holds optional playlist search criteria, each field typed by the kind of value it matches, with
 * unset fields left null.
 */
package su.obvaza.ads.device.service.filter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.common.filter.BooleanFilter;
import su.obvaza.ads.common.filter.DateFilter;
import su.obvaza.ads.common.filter.NumberFilter;
import su.obvaza.ads.common.filter.TextFilter;
import su.obvaza.ads.common.filter.TimeFilter;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PlaylistFilter {
  /**
   * The range bounds for dates and for times are separate fields, so either end may be set alone.
   */
  private DateFilter dateFrom;
  private DateFilter dateTo;
  private NumberFilter height;
  private NumberFilter id;
  private TextFilter name;
  private TimeFilter timeFrom;
  private TimeFilter timeTo;
  private NumberFilter width;
  private TextFilter week;
  private BooleanFilter autoDelete;
}
