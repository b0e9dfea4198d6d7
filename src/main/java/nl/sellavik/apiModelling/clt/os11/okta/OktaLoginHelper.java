package nl.sellavik.apiModelling.clt.os11.okta;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;

/**
 * OutSystems 11 login through Okta's authentication API: the credentials buy a session token,
 * which the app's authorize URL redeems for a code without a sign-in page; the app's callback
 * action turns the code into the nr1/nr2 session cookies. Refused credentials leave the jar
 * empty, which the caller reports as a failed login.
 */
public class OktaLoginHelper implements AuthenticationHelper<CLT20OS11OktaAuthentication> {
    private final HttpClient _httpClient;
    private final CookieManager _cookieManager;

    public OktaLoginHelper(HttpClient httpClient, CookieManager cookieManager) {
        _httpClient = httpClient;
        _cookieManager = cookieManager;
    }

    @Override
    public void authenticate(CLT20OS11OktaAuthentication auth, SendableRequest request) {
        _cookieManager.getCookieStore().removeAll();
        try {
            String credentials = ObjectMapper.getMapper().writeValueAsString(
                    Map.of("username", auth.username, "password", auth.password));
            HttpResponse<String> authn = _httpClient.send(HttpRequest.newBuilder(URI.create(auth.oktaUrl + "/api/v1/authn"))
                    .header("Content-Type", "application/json").header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(credentials)).build(), HttpResponse.BodyHandlers.ofString());
            JsonNode sessionToken = ObjectMapper.getMapper().readTree(authn.body()).get("sessionToken");
            if (authn.statusCode() != 200 || sessionToken == null) {
                return;
            }
            String authorizeUrl = OIDCLoginHelper.fetchAuthorizeUrl(_httpClient, auth.loginUrl)
                    + "&sessionToken=" + sessionToken.asText();
            HttpResponse<String> redirected = _httpClient.send(HttpRequest.newBuilder(URI.create(authorizeUrl)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            OIDCLoginHelper.completeLogin(_httpClient, auth.callbackUrl, redirected);
        } catch (OutSystemsActionPackException e) {
            throw e;
        } catch (Exception e) {
            throw new OutSystemsActionPackException("Unable to authenticate with Okta: " + e.getMessage());
        }
    }
}
