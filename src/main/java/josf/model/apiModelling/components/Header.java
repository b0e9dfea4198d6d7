/*
 * One name/value pair; a header repeated in a response becomes separate instances.
 */
package josf.model.apiModelling.components;

public class Header {
    public String key;
    public String value;

    public Header() {
    }

    public Header(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
