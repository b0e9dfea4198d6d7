package josf.util;

import com.fasterxml.jackson.databind.DeserializationFeature;

/**
 * The one Jackson mapper of the service; it skips properties the model does not know.
 */
public class ObjectMapper {
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return MAPPER;
    }
}
