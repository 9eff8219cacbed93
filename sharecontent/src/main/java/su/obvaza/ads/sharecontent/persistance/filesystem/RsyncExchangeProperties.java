/*
 * Settings for the RSYNC exchange: source content path, target directory, user name and key file
 * path. They are stored as four keys of the RSYNC section, named after the PROPERTY constants.
 * readFormConfig and writeToConfig use the same keys, so a written record reads back unchanged.
 * Writing also sets EXCHANGE/TYPE to RSYNC.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

import java.io.IOException;

import lombok.Builder;

@Builder
public record RsyncExchangeProperties (String pathToContent, String pathToTargetDir,
                                       String userName, String pathToKey) implements ExchangeProperties {

    private static final String SECTION_NAME = "RSYNC";

    @Override
    public ExchangeType getType() {
        return ExchangeType.RSYNC;
    }

    public static RsyncExchangeProperties readFormConfig(ConfigFile configFile) {
        return RsyncExchangeProperties.builder()
                .pathToContent(configFile.readRsyncProperty(SECTION_NAME, PROPERTY.SOURCE_DIR.name()))
                .pathToTargetDir(configFile.readRsyncProperty(SECTION_NAME, PROPERTY.TARGET_DIR.name()))
                .userName(configFile.readRsyncProperty(SECTION_NAME, PROPERTY.USER_NAME.name()))
                .pathToKey(configFile.readRsyncProperty(SECTION_NAME, PROPERTY.SSH_KEY_PATH.name()))
                .build();
    }

    /**
     * The write order differs from the field order, which does not matter because each value has
     * its own key. A single save persists all five puts.
     */
    public void writeToConfig(ConfigFile configFile) throws IOException {
        configFile.writeProperty("EXCHANGE", "TYPE", ExchangeType.RSYNC.name());
        configFile.writeProperty(SECTION_NAME, PROPERTY.SOURCE_DIR.name(), pathToContent);
        configFile.writeProperty(SECTION_NAME, PROPERTY.TARGET_DIR.name(), pathToTargetDir);
        configFile.writeProperty(SECTION_NAME, PROPERTY.SSH_KEY_PATH.name(), pathToKey);
        configFile.writeProperty(SECTION_NAME, PROPERTY.USER_NAME.name(), userName);
        configFile.save();
    }

    /**
     * The constant names are used verbatim as ini keys, so renaming one stops existing config
     * files from supplying that value.
     */
    public enum PROPERTY {
        SOURCE_DIR,
        TARGET_DIR,
        USER_NAME,
        SSH_KEY_PATH
    }
}
