/*
 * Signs in through Entra by replaying the browser's authorization-code flow over the shared
 * HttpClient. The order matters: cookies are cleared, configs fetched, the authorize page loaded
 * and scraped for its flow token and post URL, credentials posted there, the code read from the
 * URI the exchange ends on, and the code exchanged at the token endpoint. The code is only found
 * if the client follows redirects, since it is read from the final response's URI. Failures inside
 * the flow surface as OutSystemsActionPackException.
 */
package nl.sellavik.apiModelling.clt.odc.entra;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.authentication.CLT20ODCEntraAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.odc.configs.Configs;

/**
 * ODC login through Microsoft Entra: the app's configs name the authorize and token endpoints;
 * the user signs in on the authorize page (with PKCE when the configs ask for it), the code is
 * exchanged at the token endpoint and the access token goes on the request as a bearer
 * Authorization header.
 */
public class EntraODCHelper implements AuthenticationHelper<CLT20ODCEntraAuthentication> {
    private final HttpClient _httpClient;
    private final CookieManager _cookieManager;

    public EntraODCHelper(HttpClient httpClient, CookieManager cookieManager) {
        _httpClient = httpClient;
        _cookieManager = cookieManager;
    }

    @Override
    public void authenticate(CLT20ODCEntraAuthentication auth, SendableRequest request) {
        // Clearing drops any earlier sign-in held in this store, so each call performs a fresh
        // login; it only affects the exchange if the HttpClient uses this manager.
        _cookieManager.getCookieStore().removeAll();
        try {
            OutSystemsURL appUrl = new OutSystemsURL(request.scheme + "://" + request.baseUrl + request.basePath + request.path);
            Configs configs = ObjectMapper.getMapper().readValue(
                    send(HttpRequest.newBuilder(URI.create(appUrl.getBaseUrl() + "/auth/configs")).GET()).body(), Configs.class);
            // The same redirect URI is sent again in the token request, as the code exchange
            // requires.
            String redirectUri = appUrl.getBaseUrl() + "/auth/callback";
            // A null usePkce counts as false.
            boolean pkce = Boolean.TRUE.equals(configs.getUsePkce());
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            // 32 random bytes encode to a 43-character base64url verifier without padding.
            String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random);

            // LinkedHashMap keeps the insertion order in the query string.
            Map<String, String> query = new LinkedHashMap<>();
            query.put("client_id", configs.getClientId());
            query.put("response_type", "code");
            query.put("redirect_uri", redirectUri);
            // With no scopes in the configs only openid is asked for; otherwise they are
            // space-joined, e.g. "openid profile".
            query.put("scope", configs.getScopes() == null ? "openid" : String.join(" ", configs.getScopes()));
            query.put("state", UUID.randomUUID().toString());
            if (pkce) {
                // S256 challenge: base64url, unpadded, of the SHA-256 of the verifier's ASCII
                // bytes.
                query.put("code_challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));
                query.put("code_challenge_method", "S256");
            }
            // The authorization URL must have no query of its own, since "?" is appended.
            URI authorizeUri = URI.create(configs.getAuthorizationUrl() + "?" + form(query));
            String page = send(HttpRequest.newBuilder(authorizeUri).GET()).body();
            // Both values come from the JSON embedded in the sign-in page and are needed to post
            // the credentials.
            String flowToken = value(page, "sFT");
            String urlPost = value(page, "urlPost");
            if (flowToken == null || urlPost == null) {
                throw new OutSystemsActionPackException("Unable to authenticate with Entra (ODC): the sign-in page was not understood.");
            }
            // sCtx is optional and sent as an empty ctx when absent.
            String ctx = value(page, "sCtx");
            // urlPost may be relative; resolve makes it absolute against the authorize URI.
            HttpResponse<String> signedIn = send(HttpRequest.newBuilder(authorizeUri.resolve(urlPost))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(Map.of("login", auth.username, "loginfmt", auth.username,
                            "passwd", auth.password, "flowToken", flowToken, "ctx", ctx != null ? ctx : "")))));
            // The code is taken from the final URI's query, e.g. callback?code=abc&state=x gives
            // abc.
            Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(signedIn.uri().toString());
            if (!code.find()) {
                // With no code, the page's sErrorCode, if present, names the failure.
                throw new OutSystemsActionPackException("Unable to authenticate with Entra (ODC). Error: "
                        + (value(signedIn.body(), "sErrorCode") != null ? value(signedIn.body(), "sErrorCode") : "no code"));
            }

            Map<String, String> grant = new LinkedHashMap<>();
            grant.put("grant_type", "authorization_code");
            grant.put("client_id", configs.getClientId());
            // The captured code is still URL-encoded, so it is decoded once before form() encodes
            // it again.
            grant.put("code", URLDecoder.decode(code.group(1), StandardCharsets.UTF_8));
            grant.put("redirect_uri", redirectUri);
            // The verifier is sent only when a challenge was, so both halves of PKCE match.
            if (pkce) {
                grant.put("code_verifier", verifier);
            }
            HttpResponse<String> tokens = send(HttpRequest.newBuilder(URI.create(configs.getTokenUrl()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(grant))));
            // A reply without access_token, such as a JSON error, ends in the exception below with
            // the raw body.
            String accessToken = ObjectMapper.getMapper().readTree(tokens.body()).path("access_token").asText(null);
            if (accessToken == null) {
                throw new OutSystemsActionPackException("Unable to authenticate with Entra (ODC): " + tokens.body());
            }
            // Appended to the existing headers, so the list must be mutable.
            request.headers.add(new Header("Authorization", "Bearer " + accessToken));
        } catch (OutSystemsActionPackException e) {
            // Rethrown as is, so messages built above are not prefixed again by the handler below.
            throw e;
        } catch (Exception e) {
            throw new OutSystemsActionPackException("Unable to authenticate with Entra (ODC): " + e.getMessage());
        }
    }

    /**
     * Each step reads the reply body as a string through the shared client.
     */
    private HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return _httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Keys and values are form-encoded in UTF-8, e.g. "a b@c" becomes a+b%40c; a null value
     * throws.
     */
    private static String form(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * The first "key":"value" in the page's embedded configuration.
     */
    private static String value(String page, String key) {
        // Pattern.quote keeps regex characters in the key literal; the value ends at the next
        // double quote.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(page);
        return matcher.find() ? matcher.group(1).replace("\\/", "/") : null;
    }
}
