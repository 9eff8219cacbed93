package su.obvaza.ads.application.config;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.CacheControl;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import su.obvaza.ads.content.service.AdsFileService;

@Configuration
@ComponentScan(basePackages = {
        "su.obvaza.ads.content.persistance",
        "su.obvaza.ads.content.service"
})
@EntityScan("su.obvaza.ads.content.persistance.entity")
@EnableJpaRepositories("su.obvaza.ads.content.persistance.repository")
@EnableWebMvc
public class ServiceContentConfig implements WebMvcConfigurer {

    // Field injection means adsFileService is set before Spring MVC calls addResourceHandlers,
    // which reads its root path.
    @Autowired
    private AdsFileService adsFileService;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The trailing slash makes the root path act as a directory, so /static-resources/a/b.png
        // maps to the file a/b.png under that root.
        registry.addResourceHandler("/static-resources/**")
                .addResourceLocations("file:" + this.adsFileService.getRootPath().toString() + "/")
                .setCacheControl(CacheControl.maxAge(1, TimeUnit.DAYS).cachePublic());
    }

    // Hashes each response body into an ETag and answers with 304 when the request's If-None-Match
    // matches, which saves bandwidth but not server work.
    @Bean
    public ShallowEtagHeaderFilter shallowEtagHeaderFilter() {
        return new ShallowEtagHeaderFilter();
    }
}
