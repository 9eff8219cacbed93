/*
 * Checks the data the application reads from the Cash Server. This covers shops, the Cash Server
 * device list with filter, sort and page, importing devices and importing them again, and
 * localities and regions from both the Cash Server and the local copy. The last test builds a
 * LocationService on a client whose server cannot be reached, to show which calls fall back to the
 * local copy and which come back empty.
 */
package su.obvaza.ads.application;

import static org.assertj.core.api.Assertions.assertThat;


import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import retrofit2.Retrofit;
import su.obvaza.ads.common.converter.ConverterFactory;
import su.obvaza.ads.device.integration.cashserver.CsClientApi;
import su.obvaza.ads.device.integration.cashserver.CsDeviceApi;
import su.obvaza.ads.device.persistance.repository.DeviceRepository;
import su.obvaza.ads.device.persistance.repository.LocalityRepository;
import su.obvaza.ads.device.persistance.repository.RegionRepository;
import su.obvaza.ads.device.service.LocationService;

class CashServerJobsTest extends ApplicationTest {

    @Autowired
    private LocalityRepository localityRepository;
    @Autowired
    private RegionRepository regionRepository;

    @Test
    void listsTheShopsOfTheCashServer() {
        JsonNode shops = signIn("marketer").get("/shops").json();
        assertThat(names(shops)).containsExactly("Магазин на Тверской", "Магазин на Невском");
    }

    @Test
    void listsCashServerDevicesWithFilterSortAndPage() {
        Session admin = signIn("admin");
        // CONTAINS keeps names that include Касса, and DESC sorts them by name in reverse, so
        // Касса 3 comes before Касса 1.
        JsonNode page = admin.get("/devices/cc?" + param("filter[name]", "{\"filter\":[\"Касса\"],\"operator\":\"CONTAINS\"}")
                + "&" + param("sort[name]", "{\"direction\":\"DESC\",\"order\":1}")).json();
        assertThat(names(page.path("devices"))).containsExactly("Касса 3", "Касса 1");

        // Offset 1 with size 1 skips the first device of the unfiltered list and returns one
        // device: Киоск 2.
        JsonNode second = admin.get("/devices/cc?" + param("pagination[offset]", "1") + "&" + param("pagination[size]", "1")).json();
        assertThat(names(second.path("devices"))).containsExactly("Киоск 2");
    }

    @Test
    void importsCashServerDevicesAndUpdatesThemOnTheNextImport() {
        Session admin = signIn("admin");
        assertThat(admin.send("POST", "/devices/import-from-cc?ids=cs-pos-3", null).status()).isEqualTo(200);
        var device = deviceRepository.findById("cs-pos-3").orElseThrow();
        assertThat(device.getShopId()).isEqualTo("shop-2");
        // Changing shopId and name locally shows which fields the next import overwrites: shopId
        // goes back to shop-2, while the local name survives.
        device.setShopId("moved");
        device.setName("Моя касса");
        deviceRepository.save(device);

        admin.send("POST", "/devices/import-from-cc?ids=cs-pos-3", null);

        JsonNode imported = admin.get("/devices?" + param("filter[id]", "{\"filter\":[\"cs-pos-3\"]}")).json().path("devices").get(0);
        assertThat(imported.path("shopId").asText()).isEqualTo("shop-2");
        assertThat(imported.path("name").asText()).isEqualTo("Моя касса");
        // An imported device that was never connected is listed with status off.
        assertThat(imported.path("status").asText()).isEqualTo("off");
        // The isImport filter set to true lists devices already imported; Киоск 2 was never
        // imported here.
        JsonNode imports = admin.get("/devices/cc?" + param("filter[isImport]", "{\"filter\":true}")).json().path("devices");
        assertThat(names(imports)).contains("Касса 3").doesNotContain("Киоск 2");
    }

    @Test
    void answersLocalitiesAndRegionsOfTheCashServerAndOfTheDevices() {
        Session admin = signIn("admin");
        assertThat(names(admin.get("/localities/cc").json())).containsExactly("Москва", "Санкт-Петербург");
        assertThat(names(admin.get("/regions/used/cc").json())).containsExactly("Москва", "Санкт-Петербург");
        admin.send("POST", "/devices/import-from-cc?ids=cs-pos-1", null);
        // Its answer is not checked; the local lists below are read after it.
        admin.get("/regions/cc");

        assertThat(names(admin.get("/localities").json())).contains("Москва");
        assertThat(names(admin.get("/regions").json())).contains("Москва");
    }

    @Test
    void fallsBackToTheLocalCopyWhenTheCashServerIsDown() {
        // Made first so that the local copy holds localities before the LocationService without a
        // reachable server reads it.
        signIn("admin").get("/localities/cc");
        CsClientApi deadServer = new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(ConverterFactory.jacksonConverterFactory()).build().create(CsClientApi.class);
        LocationService locations = new LocationService(deviceRepository, localityRepository, regionRepository,
                new CsDeviceApi(deadServer, deviceRepository, localityRepository, regionRepository));

        // With the server unreachable, getLocationsFromCs still answers with the stored names,
        // while the CsOnly calls answer empty lists.
        assertThat(locations.getLocationsFromCs()).extracting("name").contains("Москва", "Санкт-Петербург");
        assertThat(locations.getLocationsFromCsOnly()).isEmpty();
        assertThat(locations.getRegionsFromCsOnly()).isEmpty();
    }
}
