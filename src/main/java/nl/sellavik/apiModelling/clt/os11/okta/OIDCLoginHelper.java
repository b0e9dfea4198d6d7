/*
 * Drives the Okta sign-in page flow for OutSystems 11 apps with one HttpClient for every step.
 * authenticate clears the given CookieManager, then runs fetchAuthorizeUrl, a GET of the sign-in
 * page, a form POST and completeLogin, each step feeding the next its URI or response.
 * OktaLoginHelper reuses the two package-visible static helpers. An OutSystemsActionPackException
 * keeps its own message; any other exception is wrapped with an Okta (OIDC) prefix.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaOIDCAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.os11.defaultLogin.LoginHelper;

/**
 * OutSystems 11 login through Okta's sign-in page: the app's action gives the authorize URL, the
 * credentials go into Okta's form, the code comes back through the redirect chain and the app's
 * callback action turns it into the nr1/nr2 session cookies. Without a code the jar stays empty,
 * which the caller reports as a failed login.
 */
public class OIDCLoginHelper implements AuthenticationHelper<CLT20OS11OktaOIDCAuthentication> {
    /**
     * Takes the double-quoted value attribute that directly follows name="stateToken":
     * name="stateToken" value="s1" gives s1. Any other attribute order or quoting does not match.
     */
    private static final Pattern STATE_TOKEN = Pattern.compile("name=\"stateToken\" value=\"([^\"]+)\"");
    /**
     * Takes a code query parameter up to the next &. A URI ending ?state=x&code=a%2Bb gives a%2Bb,
     * which completeLogin decodes to a+b.
     */
    private static final Pattern CODE = Pattern.compile("[?&]code=([^&]+)");

    private final HttpClient _httpClient;
    private final CookieManager _cookieManager;

    public OIDCLoginHelper(HttpClient httpClient, CookieManager cookieManager) {
        _httpClient = httpClient;
        _cookieManager = cookieManager;
    }

    @Override
    public void authenticate(CLT20OS11OktaOIDCAuthentication auth, SendableRequest request) {
        // Cleared before any call, so a failed chain cannot leave cookies from an earlier login
        // behind.
        _cookieManager.getCookieStore().removeAll();
        try {
            URI authorizeUri = URI.create(fetchAuthorizeUrl(_httpClient, auth.loginUrl));
            HttpResponse<String> page = _httpClient.send(HttpRequest.newBuilder(authorizeUri).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            Matcher stateToken = STATE_TOKEN.matcher(page.body());
            if (!stateToken.find()) {
                throw new OutSystemsActionPackException("Unable to parse the Okta sign-in page of " + authorizeUri.getHost());
            }
            // Each value is URL-encoded, so an & or = in the password cannot split the form
            // fields.
            String form = "username=" + URLEncoder.encode(auth.username, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(auth.password, StandardCharsets.UTF_8)
                    + "&stateToken=" + URLEncoder.encode(stateToken.group(1), StandardCharsets.UTF_8);
            // The absolute path keeps the authorize URI's scheme, host and port but drops its path
            // and query, so a page at /oauth2/v1/authorize?x=1 posts to /login on the same host.
            HttpResponse<String> signedIn = _httpClient.send(HttpRequest.newBuilder(authorizeUri.resolve("/login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            // HttpResponse.uri() is the URI of the final response, so the code is found only if
            // that URI carries it.
            completeLogin(_httpClient, auth.callbackUrl, signedIn);
        } catch (OutSystemsActionPackException e) {
            // Rethrown as is, so the message built above is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new OutSystemsActionPackException("Unable to authenticate with Okta (OIDC): " + e.getMessage());
        }
    }

    /**
     * The Okta authorize URL that the app's authentication-URL action answers.
     */
    static String fetchAuthorizeUrl(HttpClient httpClient, String loginUrl) throws Exception {
        HttpResponse<String> response = LoginHelper.callAction(httpClient, loginUrl, "Common.Login", Map.of());
        // asText(null) yields null both when data.AuthenticationURL is missing and when it is JSON
        // null.
        String url = ObjectMapper.getMapper().readTree(response.body()).path("data").path("AuthenticationURL").asText(null);
        if (url == null) {
            throw new OutSystemsActionPackException("Unable to retrieve the Okta authorize URL. Status: "
                    + response.statusCode() + " Response: " + response.body());
        }
        return url;
    }

    /**
     * Hands the code at the end of the redirect chain to the app's callback action.
     */
    static void completeLogin(HttpClient httpClient, String callbackUrl, HttpResponse<String> redirected) throws Exception {
        Matcher code = CODE.matcher(redirected.uri().toString());
        // Without a code no callback is called, and the jar gets no session cookies.
        if (code.find()) {
            // The captured value is still percent-encoded from the URI. It is decoded so the JSON
            // payload carries the raw code.
            LoginHelper.callAction(httpClient, callbackUrl, "Common.CallbackPage",
                    Map.of("code", URLDecoder.decode(code.group(1), StandardCharsets.UTF_8)));
        }
    }
}
