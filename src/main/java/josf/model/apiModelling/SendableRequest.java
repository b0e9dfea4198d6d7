/*
 * Plain mutable model of one API request: where it goes (scheme, baseUrl, basePath, path), what it
 * carries (headers, cookies, query parameters, body) and how it goes (method, protocol,
 * authorization).
 */
package josf.model.apiModelling;

import java.util.List;

import io.restassured.http.Method;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;

/**
 * A modelled request as the user built it; buffers are replaced before it is sent.
 */
public class SendableRequest {
    /**
     * SOAP action, sent quoted in SOAPAction or as the content type's action parameter; null is
     * sent as empty.
     */
    public String action;
    public Authorization authorization;
    public Body body;
    public List<Cookie> cookies;
    public List<Header> headers;
    public List<Parameter> parameters;
    /**
     * Joined as scheme + "://" + baseUrl, then basePath and path with no separators added.
     */
    public String scheme;
    public String baseUrl;
    public String basePath;
    public String path;
    public Method method;
    public Protocol protocol;
    public boolean isCLT;
    public boolean reuseAuthentication;
}
