package su.obvaza.ads.device.integration.cashserver;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import su.obvaza.ads.common.converter.ConverterFactory;

/**
 * Makes the Cash Server client. Every call carries the login and password of the user it runs as.
 */
@Slf4j
@Component
public class CsClientApiFactory implements FactoryBean<CsClientApi> {

    /**
     * The paths in CsClientApi are relative to this base, and Retrofit requires it to end in a
     * slash.
     */
    @Value("${cs.url:http://127.0.0.1:38051/CSrest/rest/}")
    private String url;

    @Value("${cs.timeout.connection.seconds:5}")
    private Integer connectionTimeout;
    @Value("${cs.timeout.read.seconds:30}")
    private Integer readTimeout;

    /**
     * The client is built once, but the interceptor reads the credentials on every request, so
     * each call runs as whoever holds the security context of the calling thread.
     */
    @Override
    public CsClientApi getObject() {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(withCredentials(chain.request())))
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();

        // Retrofit picks the first converter factory that accepts a type, so the scalar and
        // extended converters take precedence over Jackson.
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ConverterFactory.scalarRequestBodyConverterFactory())
                .addConverterFactory(ConverterFactory.extendedConverterFactory())
                .addConverterFactory(ConverterFactory.jacksonConverterFactory())
                .client(client)
                .build()
                .create(CsClientApi.class);
    }

    /**
     * With no authentication or no credentials, the request goes out without an Authorization
     * header. Otherwise it carries Basic auth built from the name and the credentials.
     */
    private static Request withCredentials(Request request) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authentication.getCredentials() == null) {
            return request;
        }
        return request.newBuilder()
                .header("Authorization", Credentials.basic(authentication.getName(), authentication.getCredentials().toString()))
                .build();
    }

    @Override
    public Class<?> getObjectType() {
        return CsClientApi.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
