/*
 * Holds optional per-field device search criteria, where a null field means that field is not
 * filtered on.
 */
package su.obvaza.ads.device.service.filter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import su.obvaza.ads.common.filter.NumberFilter;
import su.obvaza.ads.common.filter.TextFilter;

/**
 * Fields left unset by the Lombok builder or the no-args constructor stay null, so they count as
 * absent.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DeviceFilter {
  private TextFilter status;
  private TextFilter localityId;
  private TextFilter regionId;
  private TextFilter name;
  private TextFilter shopId;
  private TextFilter tagIds;
  private TextFilter type;
  private NumberFilter uploadSpeedLimit;
  private NumberFilter memoryQuota;
  private TextFilter id;
  private TextFilter playlistIds;
  private TextFilter lastUpdateStatus;

  /**
   * True if any field is non-null, whatever that filter contains; an empty instance gives false.
   */
  public boolean hasAnyCriteria() {
    return status != null
        || localityId != null
        || regionId != null
        || name != null
        || shopId != null
        || tagIds != null
        || type != null
        || uploadSpeedLimit != null
        || memoryQuota != null
        || id != null
        || playlistIds != null
        || lastUpdateStatus != null;
  }
}
