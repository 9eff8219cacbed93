/*
 * Holds an error code and message and writes itself as JSON through one shared ObjectMapper,
 * rethrowing Jackson's checked exception as IllegalStateException.
 */
package su.obvaza.ads.common.api.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public record HttpError(String code, String message) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String json() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
