package su.obvaza.ads.device.integration.cashserver;

import su.obvaza.ads.device.integration.cashserver.common.LocalityDto;

/**
 * A shop of the Cash Server.
 */
public record CsShopDto(String id, String code, String name, LocalityDto locality, String address) {
}
