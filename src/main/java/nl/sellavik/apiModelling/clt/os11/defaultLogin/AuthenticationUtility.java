package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The CSRF header an OutSystems 11 app expects on an action call: the token carried in the
 * nr2Users session cookie ("crf=...;uid=...;unm=..."), or the anonymous one.
 */
public class AuthenticationUtility {
    private static final String CSRF_HEADER = "x-csrftoken";
    private static final String ANONYMOUS_CSRF_TOKEN = "T6C+9iB49TLra4jEsMeSckDMNhQ=";

    public static List<Map.Entry<String, String>> createAnonymousAuthHeaders() {
        return new ArrayList<>(List.of(Map.entry(CSRF_HEADER, ANONYMOUS_CSRF_TOKEN)));
    }

    public static List<Map.Entry<String, String>> createAuthHeaders(String nr1, String nr2) {
        for (String part : URLDecoder.decode(nr2, StandardCharsets.UTF_8).split(";")) {
            if (part.startsWith("crf=")) {
                return new ArrayList<>(List.of(Map.entry(CSRF_HEADER, part.substring(4))));
            }
        }
        return createAnonymousAuthHeaders();
    }
}
