/*
 * Declares the retrofit call that fetches a placement's impressions from path and query
 * parameters.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SpClientApi {
    String CONTENT_TYPE = "Content-Type:application/json";

    /**
     * formatIds is a single query string, so the caller must join several ids itself. The store
     * code and geo go out as custom.store and custom.geo.
     */
    @GET("v2/partners/{partnerId}/publicDisplayPlacements/{placementId}/impressions")
    @Headers(CONTENT_TYPE)
    Call<SpImpressionDto> impressions(@Path("partnerId") String partnerId,
                                      @Path("placementId") String placementId,
                                      @Query("formatIds") String formatIds,
                                      @Query("custom.store") String shopCode,
                                      @Query("custom.geo") String geo);
}
