package su.obvaza.ads.device.integration.cashserver;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import retrofit2.Response;

import su.obvaza.ads.device.integration.cashserver.common.FilteredRequestDto;
import su.obvaza.ads.device.service.Shop;

@Component
@RequiredArgsConstructor
public class CsShopApi {

    private final CsClientApi csClientApi;

    /**
     * Unlike CsDeviceApi, failures here throw IllegalStateException instead of returning an error.
     * All shops are fetched in one page of Integer.MAX_VALUE rows with the PLAIN view.
     */
    public List<Shop> findAll() {
        try {
            Response<List<CsShopDto>> response = csClientApi.shopsFind(new FilteredRequestDto(), 0, Integer.MAX_VALUE, "PLAIN").execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("Cash Server answered %s to the shop list".formatted(response.code()));
            }
            return response.body().stream().map(shop -> new Shop(shop.id(), shop.name())).toList();
        } catch (IOException ex) {
            throw new IllegalStateException("Cash Server is not available", ex);
        }
    }
}
