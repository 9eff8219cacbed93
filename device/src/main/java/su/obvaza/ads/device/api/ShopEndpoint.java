/*
 * Lists shops for ADMIN and MARKETER users at /shops, returning the service's Shop objects
 * directly as the response body with no DTO mapping.
 */
package su.obvaza.ads.device.api;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.ads.device.service.Shop;
import su.obvaza.ads.device.service.ShopService;

@RestController
@RequiredArgsConstructor
public class ShopEndpoint {
    private final ShopService shopService;

    @GetMapping("/shops")
    @PreAuthorize("hasAnyRole('ADMIN', 'MARKETER')")
    public List<Shop> getShops() {
        return shopService.getShops();
    }
}
