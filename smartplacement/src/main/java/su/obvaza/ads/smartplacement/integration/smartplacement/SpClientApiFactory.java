/*
 * Builds the singleton SpClientApi bean for Spring. It wraps an OkHttp client in retrofit, using
 * the configured base url and converters. The client has connect and read timeouts and a logging
 * interceptor whose output is masked. Each setting comes from a property with a default.
 */
package su.obvaza.ads.smartplacement.integration.smartplacement;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import retrofit2.Retrofit;

import su.obvaza.ads.common.converter.ConverterFactory;

@Slf4j
@Component
@RequiredArgsConstructor
public class SpClientApiFactory implements FactoryBean<SpClientApi> {
    private final SpSecretMasker secretMasker;

    /**
     * Retrofit rejects a base url that does not end with a slash, which the relative endpoint
     * paths need. The default has the slash.
     */
    @Value("${smart-placement.url:https://visitors-sp.retailrocket.ru/}")
    private String url;

    @Value("${smart-placement.timeout.connection.seconds:5}")
    private Integer connectionTimeout;
    @Value("${smart-placement.timeout.read.seconds:10}")
    private Integer readTimeout;
    /**
     * Bound from the property by constant name, so the value must match an
     * HttpLoggingInterceptor.Level such as NONE, BASIC, HEADERS or BODY.
     */
    @Value("${smart-placement.logging.level:HEADERS}")
    private HttpLoggingInterceptor.Level loggingLevel;

    @Override
    public SpClientApi getObject() {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(new HttpLoggingInterceptor(this::logMasked).setLevel(loggingLevel))
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();

        // Retrofit consults converter factories in the order they are added. The scalar and
        // extended converters therefore get a chance before Jackson.
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ConverterFactory.scalarRequestBodyConverterFactory())
                .addConverterFactory(ConverterFactory.extendedConverterFactory())
                .addConverterFactory(ConverterFactory.jacksonConverterFactory())
                .client(client)
                .build()
                .create(SpClientApi.class);
    }

    // Every logged line goes through the masker, so the partner identifier
    // can not leak through the HTTP logging interceptor.
    private void logMasked(String message) {
        log.debug("{}", secretMasker.mask(message));
    }

    @Override
    public Class<?> getObjectType() {
        return SpClientApi.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
