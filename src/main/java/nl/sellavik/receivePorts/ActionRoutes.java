package nl.sellavik.receivePorts;

import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.vertx.core.json.Json;

import josf.test.TestContext;

/**
 * Replaces buffer references, written {{name}}, with the session's buffer values.
 */
public class ActionRoutes {
    private static final Pattern BUFFER = Pattern.compile("\\{\\{([^{}]+)}}");

    public static String translateBuffers(String text, TestContext ctx) {
        return translate(text, ctx, UnaryOperator.identity());
    }

    /**
     * For text inside a JSON string: the values are escaped as JSON string content.
     */
    public static String translateBuffersForJson(String text, TestContext ctx) {
        return translate(text, ctx, value -> {
            String encoded = Json.encode(value);
            return encoded.substring(1, encoded.length() - 1);
        });
    }

    private static String translate(String text, TestContext ctx, UnaryOperator<String> escape) {
        Map<String, String> buffers = ctx.getBuffers(); // a closed session (null) fails here, as send expects
        if (text == null) {
            return null;
        }
        return BUFFER.matcher(text).replaceAll(match -> {
            String value = buffers.get(match.group(1));
            if (value == null) {
                throw new IllegalArgumentException("Unknown buffer: " + match.group(1));
            }
            return Matcher.quoteReplacement(escape.apply(value));
        });
    }
}
