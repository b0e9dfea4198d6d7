/*
 * Plain fields of a received response, such as status, body, headers and cookies.
 */
package josf.model.apiModelling.components;

import java.util.List;

public class ApiResponse {
    public String statusLine;
    public int statusCode;
    public Body body;
    public List<Header> headers;
    public List<Cookie> cookies;
    public long timeMs;
    public String sessionId;
}
