/*
 * A payload's text and its media type, either of which may be null.
 */
package josf.model.apiModelling.components;

public class Body {
    public String content;
    public String contentType;
}
