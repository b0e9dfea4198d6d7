package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11DefaultLoginAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfoService;

/**
 * Logs in through the OutSystems 11 app's own login action; the app answers with the nr1Users and
 * nr2Users session cookies, which land in the cookie manager.
 */
public class LoginHelper implements AuthenticationHelper<CLT20OS11DefaultLoginAuthentication> {
    private final HttpClient _httpClient;
    private final CookieManager _cookieManager;

    public LoginHelper(HttpClient httpClient, CookieManager cookieManager) {
        _httpClient = httpClient;
        _cookieManager = cookieManager;
    }

    @Override
    public void authenticate(CLT20OS11DefaultLoginAuthentication auth, SendableRequest request) {
        login(auth.loginUrl, auth.loginViewName, Map.of("Username", auth.username, "Password", auth.password));
    }

    /**
     * Calls the login action with the given inputs, from an empty cookie jar.
     */
    public void login(String loginUrl, String viewName, Map<String, ?> inputs) {
        _cookieManager.getCookieStore().removeAll();
        try {
            callAction(_httpClient, loginUrl, viewName, inputs);
        } catch (Exception e) {
            throw new OutSystemsActionPackException("Unable to call the login action " + loginUrl + ": " + e.getMessage());
        }
    }

    /**
     * Calls an action of the app as its own pages do: with the module's current version info and
     * the anonymous CSRF header.
     */
    public static HttpResponse<String> callAction(HttpClient httpClient, String actionUrl, String viewName,
            Map<String, ?> inputs) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("versionInfo", new VersionInfoService(httpClient).getVersionInfo(new OutSystemsURL(actionUrl)));
        payload.put("viewName", viewName);
        payload.put("inputParameters", inputs);

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(actionUrl))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("outsystems-client-env", "browser")
                .POST(HttpRequest.BodyPublishers.ofString(ObjectMapper.getMapper().writeValueAsString(payload)));
        AuthenticationUtility.createAnonymousAuthHeaders().forEach(h -> builder.header(h.getKey(), h.getValue()));
        return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
