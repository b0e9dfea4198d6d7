package nl.sellavik.apiModelling.clt.os11.entra;

import com.bastiaanjansen.otp.TOTPGenerator;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11EntraAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfo;
import nl.sellavik.apiModelling.clt.VersionInfoService;

import org.apache.http.client.utils.URIBuilder;

import webApp.Starter;

/**
 * Handles authentication for OutSystems 11 applications that sign in via Microsoft Entra.
 */
public class EntraOS11Helper implements AuthenticationHelper<CLT20OS11EntraAuthentication> {

    private final HttpClient _httpClient;
    private final CookieManager _cookieManager;
    private final VersionInfoService _versionInfoService;

    public EntraOS11Helper(HttpClient httpClient, CookieManager cookieManager) {
        _httpClient = httpClient;
        _cookieManager = cookieManager;
        _versionInfoService = new VersionInfoService(httpClient);
    }

    /**
     * Microsoft's sign-in host, or the one the setting entra.login.host names.
     */
    private static String loginHost() {
        return Starter.config.getString("entra.login.host", "https://login.microsoftonline.com");
    }

    @Override
    public void authenticate(CLT20OS11EntraAuthentication auth, SendableRequest request) {
        // Starts every call from an empty jar, so no OutSystems or Microsoft session left over
        // from an earlier authenticate call is sent with this flow.
        _cookieManager.getCookieStore().removeAll();

        try {
            URI callbackUri = URI.create(auth.callbackUrl);
            String baseUrl = callbackUri.getScheme() + "://" + callbackUri.getAuthority();
            // First path segment: "/App/CallbackPage/Init" splits into ["", "App", "CallbackPage",
            // "Init"], giving "App". An empty path or "/" fails here and surfaces as the generic
            // wrapped error.
            String callbackModule = callbackUri.getPath().split("/")[1];

            // Plant anonymous nr1Users/nr2Users cookies
            initializeAnonymousCookies(baseUrl);

            // Step 1: Get the authorize URL via ActionCreateAuthenticationURL
            String authorizeUrl = fetchAuthorizeUrl(
                    auth.loginUrl, callbackModule, auth.callbackUrl, auth.callingEspaceName);

            HttpRequest loginPageReq = HttpRequest.newBuilder()
                    .uri(URI.create(authorizeUrl))
                    .GET()
                    .build();
            HttpResponse<String> loginPageResp = _httpClient.send(loginPageReq, HttpResponse.BodyHandlers.ofString());
            String loginPageHtml = loginPageResp.body();

            // Step 2: Extract ServerData config from Microsoft login page
            String flowToken = extractJsonValue(loginPageHtml, "sFT");
            String urlPost = extractJsonValue(loginPageHtml, "urlPost");
            String ctx = extractJsonValue(loginPageHtml, "sCtx");

            // ctx is optional and sent as an empty string. The flow token and post URL are
            // required.
            if (flowToken == null || urlPost == null) {
                throw new OutSystemsActionPackException(
                        "Unable to parse Microsoft login page. The login form may have changed.");
            }

            // Step 3: POST username + password to Microsoft
            if (!urlPost.startsWith("http")) {
                urlPost = loginHost() + urlPost;
            }

            // Map.ofEntries because Map.of takes at most ten pairs. Map.of and Map.ofEntries
            // reject null values, which is why ctx is replaced with "" rather than passed as null.
            String usernamePasswordForm = buildFormBody(Map.ofEntries(
                    Map.entry("login", auth.username),
                    Map.entry("loginfmt", auth.username),
                    Map.entry("passwd", auth.password),
                    Map.entry("type", "11"),
                    Map.entry("LoginOptions", "3"),
                    Map.entry("lrt", ""),
                    Map.entry("lrtPartition", ""),
                    Map.entry("hisRegion", ""),
                    Map.entry("hisScaleUnit", ""),
                    Map.entry("flowToken", flowToken),
                    Map.entry("ctx", ctx != null ? ctx : ""),
                    Map.entry("canary", ""),
                    Map.entry("i19", "2326")));

            HttpRequest postCredentialsReq = HttpRequest.newBuilder()
                    .uri(URI.create(urlPost))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(usernamePasswordForm))
                    .build();

            HttpResponse<String> credentialsResp = _httpClient.send(postCredentialsReq, HttpResponse.BodyHandlers.ofString());

            // Step 3b: Handle MFA if required (ConvergedTFA)
            boolean isMfaRequired = credentialsResp.body().contains("ConvergedTFA");
            // MFA is attempted only with a non-blank secret. Without one, the flow continues and
            // fails below with the dedicated "no totpSecret" message.
            if (isMfaRequired && auth.totpSecret != null && !auth.totpSecret.isBlank()) {
                credentialsResp = handleMfaTotp(credentialsResp.body(), auth.totpSecret);
            }

            // Step 4: Extract OAuth code from the redirect chain
            String code = extractCodeFromResponseChain(credentialsResp);

            if (code == null) {
                String responseBody = credentialsResp.body();

                // MFA is required (ConvergedTFA) but no TOTP secret is configured
                if (isMfaRequired && (auth.totpSecret == null || auth.totpSecret.isBlank())) {
                    throw new OutSystemsActionPackException(
                            "MFA (TOTP) is required by Microsoft Entra but no totpSecret was provided.");
                }

                // Check for Microsoft error in response
                if (!isMfaRequired && (responseBody.contains("\"sErrorCode\"") || responseBody.contains("AADSTS"))) {
                    String errorCode = extractJsonValue(responseBody, "sErrorCode");
                    throw new OutSystemsActionPackException(
                            "Microsoft Entra authentication failed. Error: " + (errorCode != null ? errorCode : "Unknown"));
                }

                // Step 4b: Handle a "Stay signed in?" (KMSI) page that may block the code in the response chain.
                String kmsiFlowToken = extractJsonValue(responseBody, "sFT");
                String kmsiUrlPost = extractJsonValue(responseBody, "urlPost");

                // Both tokens must be present. Otherwise, code stays null and the exception below
                // is thrown.
                if (kmsiFlowToken != null && kmsiUrlPost != null) {
                    if (!kmsiUrlPost.startsWith("http")) {
                        kmsiUrlPost = loginHost() + kmsiUrlPost;
                    }
                    String kmsiCtx = extractJsonValue(responseBody, "sCtx");

                    String kmsiForm = buildFormBody(Map.of(
                            "LoginOptions", "1",
                            "type", "28",
                            "ctx", kmsiCtx != null ? kmsiCtx : "",
                            "flowToken", kmsiFlowToken,
                            "canary", "",
                            "i19", "2326"));

                    HttpRequest kmsiReq = HttpRequest.newBuilder()
                            .uri(URI.create(kmsiUrlPost))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(kmsiForm))
                            .build();

                    HttpResponse<String> kmsiResp = _httpClient.send(kmsiReq, HttpResponse.BodyHandlers.ofString());
                    code = extractCodeFromResponseChain(kmsiResp);
                    // The response is replaced only when it produced a code, so later steps read
                    // state and session_state from the same chain as the code.
                    if (code != null) {
                        credentialsResp = kmsiResp;
                    }
                }
            }

            if (code == null) {
                throw new OutSystemsActionPackException(
                        "Unable to retrieve authorization code from Microsoft Entra. "
                        + "Verify credentials and that the account has no MFA requirement.");
            }

            // When the flow ends at mysignins.microsoft.com, re-initiate the OAuth flow
            // and take the code from the new response chain.
            if (credentialsResp.uri().getHost() != null
                    && credentialsResp.uri().getHost().contains("mysignins.microsoft.com")) {
                String newAuthorizeUrl = fetchAuthorizeUrl(
                        auth.loginUrl, callbackModule, auth.callbackUrl, auth.callingEspaceName);

                HttpRequest newAuthReq = HttpRequest.newBuilder()
                        .uri(URI.create(newAuthorizeUrl))
                        .GET()
                        .build();
                credentialsResp = _httpClient.send(newAuthReq, HttpResponse.BodyHandlers.ofString());
                code = extractCodeFromResponseChain(credentialsResp);
            }

            // Step 5: Extract state and session_state from the redirect URI
            URI finalUri = findUriWithCode(credentialsResp);
            String state = extractQueryParam(finalUri, "state");
            String sessionState = extractQueryParam(finalUri, "session_state");

            // Step 6: Build CallbackURL from the callback module and the second-to-last path segment
            String[] callbackPathParts = callbackUri.getPath().split("/");
            String authorizePageName = callbackPathParts[callbackPathParts.length - 2];
            String callbackPageUrl = baseUrl + "/" + callbackModule + "/" + authorizePageName;

            // Build a Referer: callback page URL with code, state and session_state
            String referer = callbackPageUrl + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                    + "&state=" + URLEncoder.encode(state != null ? state : "", StandardCharsets.UTF_8)
                    + "&session_state=" + URLEncoder.encode(sessionState != null ? sessionState : "", StandardCharsets.UTF_8);

            // Step 6b: Remove all nr1Users/nr2Users cookies before the callback.
            _cookieManager.getCookieStore().getCookies().stream()
                    .filter(c -> c.getName().equals("nr1Users") || c.getName().equals("nr2Users"))
                    .toList()
                    .forEach(c -> _cookieManager.getCookieStore().remove(null, c));

            // Step 7: Initialize callback
            // Send all three params: code, state, and session_state
            sendInitializeCallback(auth.callbackUrl, code,
                    state != null ? state : "",
                    sessionState != null ? sessionState : "",
                    callbackPageUrl, referer);

            // Step 8: Remove Microsoft session cookies from the jar.
            _cookieManager.getCookieStore().getCookies().stream()
                    .filter(c -> c.getDomain() != null && (
                            c.getDomain().contains("microsoftonline.com") ||
                            c.getDomain().contains("microsoft.com") ||
                            c.getDomain().contains("live.com")))
                    .toList()
                    .forEach(c -> _cookieManager.getCookieStore().remove(null, c));

        } catch (OutSystemsActionPackException e) {
            // Rethrown unchanged so specific messages are not wrapped into the generic one below.
            throw e;
        } catch (Exception e) {
            throw new OutSystemsActionPackException(
                    "Unable to authenticate with Microsoft Entra on OS11: " + e.getMessage());
        }
    }

    /**
     * Plants anonymous nr1Users/nr2Users cookies in the HttpClient's CookieStore
     * for the given base URL.
     */
    private void initializeAnonymousCookies(String baseUrl) {
        try {
            URI domainUri = URI.create(baseUrl);

            // nr1Users — anonymous session token
            String nr1Cookie = "nr1Users=lid%3dAnonymous%3btuu%3d0%3bexp%3d0%3brhs%3dXBC1ss1nOgYW1SmqUjSxLucVOAg%3d%3bhmc%3dJWP8Icf9KNOSQlb9s7FJMTl7h68%3d";
            // A limit of 2 splits at the first '=' only. The name is everything before it, and the
            // rest is kept whole as the value.
            String[] nr1Parts = nr1Cookie.split("=", 2);
            HttpCookie nr1 = new HttpCookie(nr1Parts[0], nr1Parts[1]);
            nr1.setPath("/");
            // A negative max age makes this a session cookie with no expiry time.
            nr1.setMaxAge(-1);
            _cookieManager.getCookieStore().add(domainUri, nr1);

            // nr2Users — anonymous CSRF crf cookie
            String nr2Cookie = "nr2Users=crf%3dT6C%2b9iB49TLra4jEsMeSckDMNhQ%3d%3buid%3d0%3bunm%3d";
            String[] nr2Parts = nr2Cookie.split("=", 2);
            HttpCookie nr2 = new HttpCookie(nr2Parts[0], nr2Parts[1]);
            nr2.setPath("/");
            nr2.setMaxAge(-1);
            _cookieManager.getCookieStore().add(domainUri, nr2);
        } catch (Exception e) {
            // Best-effort — proceed without cookies
        }
    }

    /**
     * Calls ActionCreateAuthenticationURL to get the full Microsoft authorize URL.
     */
    private String fetchAuthorizeUrl(String loginUrl, String callbackModule, String callbackUrl,
            String callingEspaceName) throws Exception {

        OutSystemsURL versionUrl = new OutSystemsURL(loginUrl);
        VersionInfo versionInfo = _versionInfoService.getVersionInfo(versionUrl);

        // CallingEspaceName: explicit param takes precedence, otherwise derive from loginUrl
        String callingEspace = (callingEspaceName != null && !callingEspaceName.isBlank())
                ? callingEspaceName
                : URI.create(loginUrl).getPath().split("/")[1];

        Map<String, Object> inputs = new HashMap<>();
        inputs.put("CallingEspaceName", callingEspace);
        inputs.put("OAuthProviderId", 1);
        inputs.put("RedirectToScreen", "");
        inputs.put("CallbackPageEspaceName", callbackModule);
        inputs.put("CallbackPageName", "");
        inputs.put("Resource", "");
        inputs.put("DoSyncRoles", false);

        Map<String, Object> payload = new HashMap<>();
        payload.put("versionInfo", versionInfo);
        payload.put("viewName", "Common.Login");
        payload.put("inputParameters", inputs);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(new URIBuilder(versionUrl.getBaseUrl())
                        .setPath(versionUrl.getPath()).build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("x-csrftoken", "T6C+9iB49TLra4jEsMeSckDMNhQ=")
                .header("outsystems-request-token", String.valueOf(System.currentTimeMillis()))
                .header("outsystems-client-env", "browser")
                .POST(HttpRequest.BodyPublishers.ofString(ObjectMapper.getMapper().writeValueAsString(payload)));

        HttpResponse<String> response = _httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());

        // Find the quoted Microsoft login URL in the response and unescape it
        Pattern pattern = Pattern.compile("\"(" + Pattern.quote(loginHost()) + "/[^\"]+)\"");
        Matcher matcher = pattern.matcher(response.body());
        if (matcher.find()) {
            return matcher.group(1)
                    .replace("\\/", "/")
                    .replace("\\u0026", "&");
        }

        // The full response body goes into the message to show what came back instead of a URL.
        throw new OutSystemsActionPackException(
                "Unable to retrieve Microsoft authorize URL from ActionCreateAuthenticationURL. Status: "
                + response.statusCode() + " Response: " + response.body());
    }

    private void sendInitializeCallback(String actionInitUrl, String code, String state,
                                        String sessionState, String callbackPageUrl,
                                        String referer) throws Exception {

        OutSystemsURL versionUrl = new OutSystemsURL(actionInitUrl);
        VersionInfo versionInfo = _versionInfoService.getVersionInfo(versionUrl);

        Map<String, Object> inputs = new HashMap<>();
        inputs.put("Error", "");
        inputs.put("ErrorDescription", "");
        inputs.put("code", code);
        inputs.put("state", state);
        inputs.put("session_state", sessionState);
        inputs.put("CallbackURL", callbackPageUrl);

        Map<String, Object> payload = new HashMap<>();
        payload.put("versionInfo", versionInfo);
        payload.put("viewName", "Common.CallbackPage");
        payload.put("inputParameters", inputs);

        String payloadJson = ObjectMapper.getMapper().writeValueAsString(payload);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(new URIBuilder(versionUrl.getBaseUrl())
                        .setPath(versionUrl.getPath()).build())
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Referer", referer)
                .header("x-csrftoken", "T6C+9iB49TLra4jEsMeSckDMNhQ=")
                .header("outsystems-request-token", String.valueOf(System.currentTimeMillis()))
                .header("outsystems-client-env", "browser")
                .POST(HttpRequest.BodyPublishers.ofString(payloadJson))
                .build();

        HttpResponse<String> response = _httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200, including other 2xx codes, is treated as failure.
        if (response.statusCode() != 200) {
            throw new OutSystemsActionPackException(
                    "ActionInitializeCallback failed (HTTP " + response.statusCode() + "): "
                    + response.body());
        }
    }

    /**
     * Handles MFA verification via TOTP using the BeginAuth/EndAuth JSON API,
     * then submits the resulting flow token to ProcessAuth.
     */
    private HttpResponse<String> handleMfaTotp(String mfaPageBody, String totpSecret) throws Exception {
        // Parse MFA config from ServerData
        String flowToken = extractJsonValue(mfaPageBody, "sFT");
        String ctx = extractJsonValue(mfaPageBody, "sCtx");
        String urlBeginAuth = extractJsonValue(mfaPageBody, "urlBeginAuth");
        String urlEndAuth = extractJsonValue(mfaPageBody, "urlEndAuth");
        String urlPost = extractJsonValue(mfaPageBody, "urlPost");

        // urlPost is the only optional value here. A missing one falls back to the default
        // ProcessAuth URL below.
        if (flowToken == null || ctx == null || urlBeginAuth == null || urlEndAuth == null) {
            throw new OutSystemsActionPackException(
                    "Unable to parse MFA page \u2014 missing required tokens (sFT, sCtx, urlBeginAuth, urlEndAuth).");
        }

        // Step 1: POST BeginAuth with AuthMethodId "PhoneAppOTP"
        String beginAuthBody = ObjectMapper.getMapper().writeValueAsString(Map.of(
                "AuthMethodId", "PhoneAppOTP",
                "Method", "BeginAuth",
                "ctx", ctx,
                "flowToken", flowToken
        ));

        HttpRequest beginAuthReq = HttpRequest.newBuilder()
                .uri(URI.create(urlBeginAuth))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(beginAuthBody))
                .build();

        HttpResponse<String> beginAuthResp = _httpClient.send(beginAuthReq, HttpResponse.BodyHandlers.ofString());

        // Extract FlowToken and SessionId from BeginAuth response
        String authFlowToken = extractJsonValue(beginAuthResp.body(), "FlowToken");
        String sessionId = extractJsonValue(beginAuthResp.body(), "SessionId");

        // SessionId may be missing and is then sent as an empty string. FlowToken is required.
        if (authFlowToken == null) {
            throw new OutSystemsActionPackException(
                    "MFA BeginAuth failed: " + beginAuthResp.body());
        }

        // Step 2: Generate TOTP (or use a given 6-digit code) and verify
        String totpCode = totpSecret.matches("\\d{6}")
                ? totpSecret
                : TOTPGenerator.withDefaultValues(totpSecret.getBytes()).now();

        // EndAuth uses the flow token and session id from the BeginAuth response.
        String endAuthBody = ObjectMapper.getMapper().writeValueAsString(Map.of(
                "AuthMethodId", "PhoneAppOTP",
                "Method", "EndAuth",
                "ctx", ctx,
                "flowToken", authFlowToken,
                "SessionId", sessionId != null ? sessionId : "",
                "AdditionalAuthData", totpCode
        ));

        HttpRequest endAuthReq = HttpRequest.newBuilder()
                .uri(URI.create(urlEndAuth))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(endAuthBody))
                .build();

        HttpResponse<String> endAuthResp = _httpClient.send(endAuthReq, HttpResponse.BodyHandlers.ofString());

        String endFlowToken = extractJsonValue(endAuthResp.body(), "FlowToken");
        // Failure is a literal "\"Success\":false" with no whitespace, or a missing FlowToken. The
        // FlowToken from EndAuth, not BeginAuth, is sent to ProcessAuth.
        if (endAuthResp.body().contains("\"Success\":false") || endFlowToken == null) {
            throw new OutSystemsActionPackException(
                    "MFA TOTP verification failed: " + endAuthResp.body());
        }

        // Step 3: Submit the flow token to ProcessAuth
        if (urlPost != null && !urlPost.startsWith("http")) {
            urlPost = loginHost() + urlPost;
        }
        if (urlPost == null) {
            urlPost = loginHost() + "/common/SAS/ProcessAuth";
        }

        String processAuthForm = buildFormBody(Map.of(
                "type", "19",
                "GeneralVerify", "false",
                "request", ctx,
                "flowToken", endFlowToken,
                "ctx", ctx,
                "canary", "",
                "i19", "2326"
        ));

        HttpRequest processAuthReq = HttpRequest.newBuilder()
                .uri(URI.create(urlPost))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(processAuthForm))
                .build();

        // The caller replaces the credentials response with this one, so the code is looked up in
        // this redirect chain.
        return _httpClient.send(processAuthReq, HttpResponse.BodyHandlers.ofString());
    }

    private String extractJsonValue(String html, String key) {
        // Returns the first "key":"value" occurrence only. The key is quoted, so regex characters
        // in it are literal. The value stops at the first quote, so an escaped quote cuts it
        // short. Example: "urlPost":"\/common\/login" gives "/common/login". Only the four escapes
        // below are undone.
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*?)\"");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1)
                    .replace("\\/", "/")
                    .replace("\\u0026", "&")
                    .replace("\\u003c", "<")
                    .replace("\\u003e", ">");
        }
        return null;
    }

    /**
     * Walks from the final response back through the redirects, so the most recent code wins.
     */
    private String extractCodeFromResponseChain(HttpResponse<String> response) {
        HttpResponse<String> current = response;
        while (current != null) {
            String code = extractQueryParam(current.uri(), "code");
            if (code != null) {
                return code;
            }
            current = current.previousResponse().orElse(null);
        }
        return null;
    }

    private URI findUriWithCode(HttpResponse<String> response) {
        HttpResponse<String> current = response;
        while (current != null) {
            // Uses the same newest-first walk as extractCodeFromResponseChain, so the URI matches
            // the code that was returned.
            if (extractQueryParam(current.uri(), "code") != null) {
                return current.uri();
            }
            current = current.previousResponse().orElse(null);
        }
        return response.uri();
    }

    private String extractQueryParam(URI uri, String paramName) {
        // Names are compared undecoded and only values are decoded. "a=1&code=x%2By" gives "x+y"
        // for "code". A '+' in the value decodes to a space.
        String query = uri.getRawQuery();
        if (query == null) return null;
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            // eq > 0 skips parameters without '=' or with an empty name. "code=" yields "", not
            // null.
            if (eq > 0 && param.substring(0, eq).equals(paramName)) {
                try {
                    return URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // URLDecoder rejects malformed percent escapes. In that case the raw value is
                    // returned.
                    return param.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /**
     * Keys and values are percent-encoded with spaces as '+'. The field order follows map
     * iteration, which Map.of and Map.ofEntries leave unspecified.
     */
    private String buildFormBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
