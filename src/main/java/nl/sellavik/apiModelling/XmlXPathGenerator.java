/*
 * Walks the XML with a StAX reader, keeping a stack of open elements, each with its path and
 * counts of its children by name. Each event spans from the previous event's end offset to its
 * own; the first start tag or non-blank text whose span holds the offset gives the path of the
 * element on top. An offset in an end tag or blank text matches nothing, so the list has at most
 * one path.
 */
package nl.sellavik.apiModelling;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Finds the XPath of the element whose tag or text holds a character offset, e.g.
 * /root/item[2]/name; an element gets its position among same-named siblings from the second on.
 */
public class XmlXPathGenerator {

    private record Step(String path, Map<String, Integer> childCounts) {
    }

    public List<String> generatePaths(String xml, Integer offset) throws XMLStreamException {
        List<String> paths = new ArrayList<>();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
        Deque<Step> stack = new ArrayDeque<>();
        // The bottom entry stands for the document, so the root element becomes "/root".
        stack.push(new Step("", new HashMap<>()));
        int start = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            int end = reader.getLocation().getCharacterOffset();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String name = reader.getLocalName();
                // merge returns the updated count of this name under the current parent.
                int position = stack.peek().childCounts().merge(name, 1, Integer::sum);
                stack.push(new Step(stack.peek().path() + "/" + name + (position > 1 ? "[" + position + "]" : ""), new HashMap<>()));
            }
            boolean inNode = event == XMLStreamConstants.START_ELEMENT
                    || (event == XMLStreamConstants.CHARACTERS && !reader.isWhiteSpace());
            // Text matches its enclosing element, which is on top of the stack.
            if (inNode && offset >= start && offset < end) {
                paths.add(stack.peek().path());
                break;
            }
            // The pop follows the check, so an end tag never matches yet the stack stays in step.
            if (event == XMLStreamConstants.END_ELEMENT) {
                stack.pop();
            }
            start = end;
        }
        reader.close();
        return paths;
    }
}
