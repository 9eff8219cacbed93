/*
 * Settings for the AD_SYNC exchange, which hold a single content catalog path kept in the AD_SYNC
 * section of a ConfigFile.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

import java.io.IOException;

import lombok.Builder;

@Builder
public record AdSyncProperties (String contentCatalog) implements ExchangeProperties {

    private final static String SECTION_NAME = "AD_SYNC";

    @Override
    public ExchangeType getType() {
        return ExchangeType.AD_SYNC;
    }

    public static AdSyncProperties readFormConfig(ConfigFile configFile) {
        return AdSyncProperties.builder()
                .contentCatalog(configFile.readRsyncProperty(SECTION_NAME, "contentCatalog"))
                .build();
    }

    public void writeToConfig(ConfigFile configFile) throws IOException {
        // SyncCatalog.getExchangeProperties reads EXCHANGE/TYPE to pick this class when loading.
        configFile.writeProperty("EXCHANGE", "TYPE", ExchangeType.AD_SYNC.name());
        configFile.writeProperty(SECTION_NAME, "contentCatalog", contentCatalog);
        // Without save, both puts stay only in the in-memory ini.
        configFile.save();
    }
}
