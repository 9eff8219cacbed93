package su.obvaza.ads.common.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import lombok.experimental.UtilityClass;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The Retrofit converters of the project's HTTP clients.
 */
@UtilityClass
public class ConverterFactory {

    /**
     * Strings and primitives as plain text request and response bodies.
     */
    public static Converter.Factory scalarRequestBodyConverterFactory() {
        return ScalarsConverterFactory.create();
    }

    /**
     * An empty response body becomes {@code null} instead of a parse error of the converters after it.
     */
    public static Converter.Factory extendedConverterFactory() {
        return new Converter.Factory() {
            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                // The next converter is looked up after this factory, so this one has to be added
                // before the factory it falls back to.
                final Converter<ResponseBody, ?> next = retrofit.nextResponseBodyConverter(this, type, annotations);
                // OkHttp reports -1 for an unknown length, so only a body of known length zero
                // becomes null.
                return body -> body.contentLength() == 0 ? null : next.convert(body);
            }
        };
    }

    /**
     * JSON bodies with Java time types; unknown fields are ignored.
     */
    public static Converter.Factory jacksonConverterFactory() {
        // Each call builds its own mapper.
        return JacksonConverterFactory.create(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
    }
}
