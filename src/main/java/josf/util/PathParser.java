/*
 * Checks whether a body parses as JSON or XML, and evaluates JsonPath or XPath expressions against
 * body text, giving every match as a list. The two checks turn any failure, a null body or null
 * content into false, while parseJson and parseXml let parse and path errors propagate.
 */
package josf.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.jayway.jsonpath.JsonPath;

import io.vertx.core.json.JsonArray;

import josf.model.apiModelling.components.Body;

/**
 * Evaluates a JSON path or an XPath over a body's content.
 */
public class PathParser {

    public static boolean isJsonParsable(Body body) {
        try {
            // A bare scalar such as 42 parses but is no container, so only objects and arrays
            // count as JSON.
            return body.content != null && ObjectMapper.getMapper().readTree(body.content).isContainerNode();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isXmlParsable(Body body) {
        try {
            // parse throws on malformed XML rather than returning null, so the catch is what
            // yields false.
            return body.content != null && parseDocument(body.content) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every match of the path; a definite path matching one value gives a list of one.
     */
    public static JsonArray parseJson(String path, String content) {
        Object result = JsonPath.read(content, path);
        // A list result is copied into the array; any other value, such as the string from $.name,
        // becomes a one-element array.
        return result instanceof List<?> list ? new JsonArray(new ArrayList<>(list)) : new JsonArray().add(result);
    }

    /**
     * The text of every node the XPath matches.
     */
    public static List<String> parseXml(String path, String content) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, parseDocument(content),
                XPathConstants.NODESET);
        List<String> texts = new ArrayList<>();
        // getTextContent joins all descendant text, so a matched element yields every text beneath
        // it.
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    private static Document parseDocument(String content) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content)));
    }
}
