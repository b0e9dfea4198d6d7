/*
 * How a request is sent; the SOAP versions differ in content-type headers.
 */
package josf.model.apiModelling.components;

public enum Protocol {
    HTTP, SOAP1_1, SOAP1_2
}
