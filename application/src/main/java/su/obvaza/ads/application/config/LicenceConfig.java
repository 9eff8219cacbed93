/*
 * Sets up licence checking. A licence service is built from the build properties. Spring calls its
 * printKey method once the bean is created. That service feeds an unmarshaller, and a resolver
 * reads the licence from the file set by licence.path.
 */
package su.obvaza.ads.application.config;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.ads.common.licence.AdsLicenceService;
import su.obvaza.ads.common.licence.LicenceResolver;
import su.obvaza.ads.common.licence.LicenseUnmarshaller;
import su.obvaza.licence.service.LicenceService;

@Configuration
public class LicenceConfig {

    @Value("${licence.path:/opt/artixcs-ads/licence/licence.li4}")
    private String licenceFile;

    /**
     * initMethod makes Spring call printKey after the bean is constructed and before it is
     * injected into licenceResolver.
     */
    @Bean(initMethod = "printKey")
    public LicenceService licenceService(final BuildProperties buildProperties) {
        return new AdsLicenceService(buildProperties);
    }

    @Bean
    public LicenceResolver licenceResolver(final LicenceService licenceService) {
        final LicenseUnmarshaller licenseUnmarshaller = new LicenseUnmarshaller(licenceService);
        // The path is resolved from the injected string field here, so a property change takes
        // effect only on restart.
        return new LicenceResolver(licenseUnmarshaller, Path.of(licenceFile));
    }
}
