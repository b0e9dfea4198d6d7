/*
 * Streams the JSON token by token, skipping braces and brackets, until a field name or scalar
 * spans the offset, then builds the path by walking the parser's context up to the root. The list
 * holds at most one path and is empty when no token covers the offset, such as whitespace between
 * tokens.
 */
package nl.sellavik.apiModelling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;

import josf.util.ObjectMapper;

/**
 * Finds the JSON path of the value (or field name) at a character offset, e.g.
 * $.store.book[1].title.
 */
public class JsonPathGenerator {

    public List<String> generatePaths(String json, Integer offset) throws IOException {
        List<String> paths = new ArrayList<>();
        try (JsonParser parser = ObjectMapper.getMapper().getFactory().createParser(json)) {
            JsonToken token;
            while ((token = parser.nextToken()) != null) {
                if (token.isStructStart() || token.isStructEnd()) {
                    continue;
                }
                long start = parser.currentTokenLocation().getCharOffset();
                parser.getText(); // reads the whole token, so the location below is its end
                // The end bound is exclusive: in {"a":"xy"} the string token spans offsets 5 to 8
                // including its quotes, so offset 8 gives $.a and offset 9 matches nothing.
                if (offset >= start && offset < parser.currentLocation().getCharOffset()) {
                    // For a field name the context already holds that name, so a name and its
                    // value get the same path.
                    paths.add(path(parser.getParsingContext()));
                    break;
                }
            }
        }
        return paths;
    }

    private String path(JsonStreamContext context) {
        if (context.inRoot()) {
            return "$";
        }
        // In an array the context's index is used, e.g. the third element gives [2]; in an object
        // the current field name is appended.
        String step = context.inArray() ? "[" + context.getCurrentIndex() + "]" : "." + context.getCurrentName();
        return path(context.getParent()) + step;
    }
}
