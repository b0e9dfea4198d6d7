/*
 * One key/value pair, sent as a query parameter by fromHTTPRequest.
 */
package josf.model.apiModelling.components;

public class Parameter {
    public String key;
    public String value;
}
