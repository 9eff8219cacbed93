package su.obvaza.ads.device.integration.cashserver;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import su.obvaza.ads.device.integration.cashserver.common.FilteredRequestDto;
import su.obvaza.ads.device.integration.cashserver.common.LocalityDto;
import su.obvaza.ads.device.integration.cashserver.common.RegionDto;

/**
 * The REST API of the Cash Server.
 */
public interface CsClientApi {

    /**
     * Paged: the filter goes in the body, while page, size and view go in the query.
     */
    @POST("v2/shops/find")
    Call<List<CsShopDto>> shopsFind(@Body FilteredRequestDto filter, @Query("page") int page,
                                    @Query("size") int size, @Query("view") String view);

    /**
     * Not paged: one call returns every locality that matches the filter.
     */
    @POST("v2/localities/find")
    Call<List<LocalityDto>> localitiesFind(@Body FilteredRequestDto filter);

    /**
     * Not paged: one call returns every region that matches the filter.
     */
    @POST("v2/regions/find")
    Call<List<RegionDto>> regionsFind(@Body FilteredRequestDto filter);

    /**
     * Paged like shopsFind; each answer row maps to CsDeviceDto.
     */
    @POST("v2/devices/find")
    Call<List<CsDeviceApi.CsDeviceDto>> devicesFind(@Body FilteredRequestDto filter, @Query("page") int page,
                                                    @Query("size") int size);
}
