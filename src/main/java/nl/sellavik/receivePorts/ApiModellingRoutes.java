/*
 * Serves Vert.x routes for API modelling. One route evaluates a JSON or XML path against a posted
 * body, two generate candidate paths for a JSON or XML document, and one sends a modelled request
 * for a test session. For a send, the posted request is deserialised and passed through
 * translateSendableRequestBuffers to resolve buffers and authentication. sendRequest then logs in
 * for CLT-flagged requests, executes the call over HTTP or SOAP and copies response cookies into
 * the session. The TestContext's cookie manager and previous-request cache are shared between
 * calls, which lets a later request reuse a stored login. Each handler ends its response with a
 * JSON content type.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.restassured.RestAssured;
import io.restassured.config.HttpClientConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.http.Method;
import io.restassured.response.Response;
import io.restassured.specification.ProxySpecification;
import io.restassured.specification.RequestSpecification;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLStreamException;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;
import josf.model.apiModelling.components.authentication.CLT20ODCAwsCognitoAuthentication;
import josf.model.apiModelling.components.authentication.CLT20ODCEntraAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11DefaultLoginAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11EntraAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaOIDCAuthentication;
import josf.model.apiModelling.components.authentication.CustomLoginAuthentication;
import josf.model.apiModelling.components.authentication.HostAuthentication;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.model.apiModelling.components.authentication.ProjectAuthentication;
import josf.model.testStep.actionTypes.ApiStep;
import josf.proxy.ProxyController;
import josf.test.ApplicationUnderTestException;
import josf.test.ProxySettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.PathParser;

import nl.sellavik.apiModelling.JsonPathGenerator;
import nl.sellavik.apiModelling.RequestToSpecification;
import nl.sellavik.apiModelling.XmlXPathGenerator;
import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfoService;
import nl.sellavik.apiModelling.clt.odc.cognito.CognitoHelper;
import nl.sellavik.apiModelling.clt.odc.entra.EntraODCHelper;
import nl.sellavik.apiModelling.clt.os11.defaultLogin.AuthenticationUtility;
import nl.sellavik.apiModelling.clt.os11.defaultLogin.LoginHelper;
import nl.sellavik.apiModelling.clt.os11.entra.EntraOS11Helper;
import nl.sellavik.apiModelling.clt.os11.okta.OIDCLoginHelper;
import nl.sellavik.apiModelling.clt.os11.okta.OktaLoginHelper;
import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.api.CustomLoginController;
import nl.sellavik.receivePorts.api.FullyQualifiedSendableRequest;

import org.apache.http.client.utils.URIBuilder;

import webApp.Starter;

public class ApiModellingRoutes {

    static Logger log = Logger.getLogger("ApiModellingRoutes");
    /**
     * Decodes the URL-encoded body into a Body and evaluates the "path" route parameter against
     * its content, JSON being tried before XML. Any exception from decoding, mapping or parsing
     * yields 417 with the raw body echoed back. If the content is neither JSON- nor XML-parsable,
     * encodedBody still holds the raw encoded text, so that text is returned with status 200.
     */
    public static void pathParser(RoutingContext routingContext) {
        int statusCode = 200;
        String encodedBody = routingContext.body().asString();
        try {
            // The UTF-8 decode turns "+" into a space and resolves %XX escapes; a malformed escape
            // throws IllegalArgumentException, which ends in the 417 branch.
            String decodedRequest = URLDecoder.decode(encodedBody, StandardCharsets.UTF_8);
            Body body = ObjectMapper.getMapper().readValue(decodedRequest, Body.class);

            String path = routingContext.pathParam("path");

            if (PathParser.isJsonParsable(body)) {
                List<Object> matches = PathParser.parseJson(path, body.content).getList();
                // Example: matches ["a"] encodes as "a", matches ["a","b"] stays an array, and no
                // matches encode as [].
                Object payload = matches.size() == 1 ? matches.get(0) : matches; // Output of path is either a single string or an array of strings
                encodedBody = Json.encodePrettily(payload);
            } else if (PathParser.isXmlParsable(body)) {
                // The XML result is encoded as returned, without unwrapping a single match.
                encodedBody = Json.encodePrettily(PathParser.parseXml(path, body.content));
            }
        } catch (Exception parserException) {
            encodedBody = routingContext.body().asString(); // return the original input if translating fails            
            statusCode = 417; // Expectation failed.
        }

        // The content type is JSON even when the raw input is echoed after a failure.
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(encodedBody);
    }

    /**
     * Reads the "json" string and the "offset" integer from the JSON body and returns the
     * generated paths as a JSON array. On an IOException the stack trace is printed and an empty
     * array is returned with status 200.
     */
    public static void jsonPathGenerator(RoutingContext routingContext) {
        int statusCode = 200;
        List<String> response = new ArrayList<String>();
        try {
            JsonPathGenerator generator = new JsonPathGenerator();
            response = generator.generatePaths(routingContext.body().asJsonObject().getString("json"), routingContext.body().asJsonObject().getInteger("offset"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Same flow as jsonPathGenerator, except that the document comes from the "xml" field. An
     * XMLStreamException leaves the response as an empty array with status 200.
     */
    public static void xPathGenerator(RoutingContext routingContext) {
        int statusCode = 200;
        List<String> response = new ArrayList<String>();
        try {
            XmlXPathGenerator generator = new XmlXPathGenerator();
            response = generator.generatePaths(routingContext.body().asJsonObject().getString("xml"),
                    routingContext.body().asJsonObject().getInteger("offset"));
        }  catch (XMLStreamException e) {
            e.printStackTrace();
        }

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));

    }


    /**
     * Sends one modelled request for the session named by the ctxId route parameter and answers
     * with the recorded ApiStep as JSON. Status codes: 504 on a socket timeout; 422 on bad
     * arguments, connection failure, unmappable input or a NullPointerException outside the inner
     * try; 500 on any other failure while sending. Failures are wrapped in ErrorResponse together
     * with the original JSON body.
     */
    public static void send(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject json = routingContext.body().asJsonObject();
        JsonObject ourResponse = new JsonObject();
        try {
            String ctxId = routingContext.pathParam("ctxId");
            // With no context registered under ctxId, ctx is null. A NullPointerException raised
            // before the inner try reaches the outer handler, while one raised inside the inner
            // try is caught there as a generic Exception and gives 500.
            TestContext ctx = Starter.contextMap.get(ctxId);
            FullyQualifiedSendableRequest fullyQualifiedSendableRequest = ObjectMapper.getMapper().readValue(json.toString(), FullyQualifiedSendableRequest.class);
            SendableRequest request = fullyQualifiedSendableRequest.getSendableRequest();
            Host apiHost = fullyQualifiedSendableRequest.getHost();
            // Buffers and authentication are resolved before sending, so sendRequest receives
            // concrete URLs, headers and credentials.
            request = translateSendableRequestBuffers(apiHost, request, ctx);
            ApiStep apiAction = new ApiStep();

            try {
                // sendRequest mutates request, replacing its headers, cookies and sometimes its
                // authorization. When it throws, nothing is added to ctx.
                apiAction.response = sendRequest(request, ctx);
                // Translates the request that sendRequest mutated, which is the same object that
                // was passed in, so sentRequest shows the headers and cookies actually used. The
                // scheme is set by now, so the base-URL split is skipped.
                apiAction.sentRequest = translateSendableRequestBuffers(apiHost, request, ctx);
                apiAction.hasBeenSent = true;
                apiAction.requestId = fullyQualifiedSendableRequest.getRequest().id;
                // Recording the step in the context has to happen before the step is serialised
                // for the reply.
                ctx.addApiResponse(apiAction);
                ourResponse = new JsonObject(Json.encode(apiAction));
            } catch (SocketTimeoutException e) {
                statusCode = 504;
                // Defaults are 60 * 1000 = 60000 ms. sendRequest reads the same keys, so the
                // message reports the timeouts that were really applied.
                int connectionTimeout = Starter.config.getInteger("http.connection.timeout", 60 * 1000);
                int socketTimeout = Starter.config.getInteger("http.socket.timeout", 60 * 1000);
                String errorMessage = String.format("A timeout occurred. If this keeps happening, try to change the configuarion `http.connection.timeout` (currently set to %s ms) and `http.socket.timeout` (currently set to %s ms)", connectionTimeout, socketTimeout);
                ourResponse = new ErrorResponse("0", errorMessage, json, e).getErrorResponse();
            } catch (IllegalArgumentException e) {
                // Raised, for example, by the second translation or by Method.valueOf when the
                // method name matches no RestAssured Method.
                statusCode = 422;
                ourResponse = new ErrorResponse("0", e.getMessage(), json, e).getErrorResponse();
            } catch (ConnectException noConnect) {
                statusCode = 422;
                String error = String.format("Network error: unable to connect to %s %s://%s%s%s", request.method.toString().toUpperCase(), request.scheme, request.baseUrl, request.basePath, request.path);
                ourResponse = new ErrorResponse("0", error, json, noConnect).getErrorResponse();
            } catch (Exception e) {
                statusCode = 500;
                // we want to print a really clear error message to the user, root cause analysis will have to do.
                String message = e.getMessage() != null ? e.getMessage() : e.getCause() != null ? e.getCause().getMessage() : e.toString();
                log.error("Sending request " + request.method + " " + request.baseUrl + request.basePath + request.path + " failed: " + message, e);

                ourResponse = new ErrorResponse("0", message, json, e).getErrorResponse();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Covers a body that cannot be mapped to FullyQualifiedSendableRequest (an IOException
            // from Jackson) and rejections from the first translation, such as a base URL that
            // yields no host.
            statusCode = 422;
            ourResponse = new ErrorResponse("0", e.getMessage(), json, e).getErrorResponse();
        } catch (NullPointerException e) {
            // Only NullPointerExceptions thrown outside the inner try get here, for example one
            // caused by a missing context.
            statusCode = 422;
            ourResponse = new ErrorResponse("0", "Close the current test session and save your data before sending", json, e).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(ourResponse));
    }

    /**
     * Mutates sendableRequest in place and returns the same instance. Buffer references in the
     * action, authorization, body, cookies, headers, parameters and URL parts are replaced using
     * ctx. Structured parts are encoded to JSON, passed through the JSON-aware translation and
     * decoded back, so every string field is translated. If no scheme is set, scheme, authority
     * and path are split out of baseUrl. Throws IllegalArgumentException when that split finds no
     * host or path.
     */
    public static SendableRequest translateSendableRequestBuffers(Host host, SendableRequest sendableRequest, TestContext ctx)
            throws IllegalArgumentException, JsonProcessingException, JsonMappingException {
        sendableRequest.action = ActionRoutes.translateBuffers(sendableRequest.action, ctx);

        // HostAuthentication defers to the host's authentication; a host that in turn defers to
        // the project takes the one from the preferences.
        if (sendableRequest.authorization instanceof HostAuthentication) {
            if (host.authentication instanceof ProjectAuthentication) {
                // the host refers to the project authentication from the preferences
                sendableRequest.authorization = ctx.getPreferences().apiAUTPreferences.getAuthentication();
            } else
                sendableRequest.authorization = host.authentication;
        }
        // Resolve a project authentication to the one in the preferences.
        if (sendableRequest.authorization instanceof ProjectAuthentication) {
            // Covers requests that name the project authentication directly, rather than through a
            // host.
            sendableRequest.authorization = ctx.getPreferences().apiAUTPreferences.getAuthentication();
        }
        // Runs after the resolution above, so the credentials actually used are the ones
        // translated.
        sendableRequest.authorization = Json.decodeValue(
                ActionRoutes.translateBuffersForJson(Json.encode(sendableRequest.authorization), ctx),
                Authorization.class);

        // A missing body or missing content is left untouched.
        if (sendableRequest.body == null || sendableRequest.body.content == null) {
            // do nothing, there is no body.
        } else {
            // The match uses contains, so "application/json; charset=utf-8" counts as JSON; a null
            // content type is treated as non-JSON and gets plain translation.
            boolean isJsonBody = sendableRequest.body.contentType != null && sendableRequest.body.contentType.contains("application/json");
            if (isJsonBody)
                sendableRequest.body.content = ActionRoutes.translateBuffersForJson(sendableRequest.body.content, ctx);
            else {
                sendableRequest.body.content = ActionRoutes.translateBuffers(sendableRequest.body.content, ctx);
            }
        }

        // Stream.toList returns an unmodifiable list, so code that adds cookies, headers or
        // parameters later must first replace the list, as sendRequest and
        // placeAuthenticationOnRequest do. A null list here throws NullPointerException.
        sendableRequest.cookies = sendableRequest.cookies.stream()
                .map(it -> Json.decodeValue(
                        ActionRoutes.translateBuffersForJson(Json.encode(it), ctx),
                        Cookie.class))
                .toList();
        sendableRequest.headers = sendableRequest.headers.stream()
                .map(it -> Json.decodeValue(
                        ActionRoutes.translateBuffersForJson(Json.encode(it), ctx),
                        Header.class))
                .toList();
        sendableRequest.parameters = sendableRequest.parameters.stream()
                .map(it -> Json.decodeValue(
                        ActionRoutes.translateBuffersForJson(Json.encode(it), ctx),
                        Parameter.class))
                .toList();

        // Each URL part goes through plain string translation before the scheme check below
        // inspects it.
        sendableRequest.path = ActionRoutes.translateBuffers(sendableRequest.path, ctx);
        sendableRequest.baseUrl = ActionRoutes.translateBuffers(sendableRequest.baseUrl, ctx);
        sendableRequest.basePath = ActionRoutes.translateBuffers(sendableRequest.basePath, ctx);
        sendableRequest.scheme = ActionRoutes.translateBuffers(sendableRequest.scheme, ctx);
        // without a scheme, derive scheme, host (with its port) and path from the base URL (defaulting to https).
        if (sendableRequest.scheme.length() > 0) {
            sendableRequest.scheme = ActionRoutes.translateBuffers(sendableRequest.scheme, ctx);
        } else {
            URI uri = URI.create(sendableRequest.baseUrl);
            String scheme = uri.getScheme() != null ? uri.getScheme() : "https";
            if (uri.getHost() == null) {
                // baseUrl is without scheme.
                uri = URI.create(scheme + "://" + sendableRequest.baseUrl);
            }
            // An opaque URI of the form scheme:rest has a null host and path and is rejected here.
            if (uri.getHost() == null || uri.getPath() == null) {
                throw new IllegalArgumentException("Tried to create a URI based on the base URL: " + uri.toString());
            }
            // The authority keeps the port, so baseUrl becomes "host:8080" rather than just
            // "host".
            sendableRequest.baseUrl = uri.getAuthority();
            sendableRequest.basePath = uri.getPath();
            sendableRequest.scheme = scheme;
        }
        return sendableRequest;
    }

    /**
     * Connection test; currently always returns false.
     */
    public static boolean testConnection(Authorization authorization, String url) {
        if (!(authorization instanceof CLT20ODCAwsCognitoAuthentication)) {
            return false;
        }

        return false;
    }

    /**
     * Builds a java.net.http client for CLT calls. It follows redirects except from HTTPS to HTTP
     * and shares the session's CookieManager, so cookies set during version lookup and login land
     * in the context's store. If the effective SSL context cannot be built, the error is logged
     * and the client uses the JVM default.
     */
    private static HttpClient createCLTClient(TestContext ctx, CookieManager cookieManager) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .cookieHandler(cookieManager);
        try {
            SSLContext sslContext = RequestToSpecification.getEffectiveSslContext(ctx);
            if (sslContext != null) {
                builder.sslContext(sslContext);
            }
        } catch (Exception e) {
            log.error("Unable to setup SSL context for CLT call", e);
        }
        return builder.build();
    }

    /**
     *
     * Sends a request and collects the responses.
     */
    public static ApiResponse sendRequest(SendableRequest request, TestContext ctx) throws Exception {
        // Executes an already translated request. For CLT requests it first refreshes version info
        // in the body and authenticates, or reuses a stored login. It then sends over RestAssured
        // for HTTP, or over RequestToSpecification for SOAP. Before returning, it copies the
        // response cookies into the context's cookie store. Exceptions propagate so that send can
        // map them to status codes.
        ProxySettings proxySettings = ctx.getPreferences().securitySettings.proxySettings;
        ProxyController proxyController = new ProxyController(proxySettings);
        proxyController.applyProxyForUri(proxySettings.isEnabledForAPIRequests);

        // authUrl keys the stored login per credentials and host. Example: toAuthString() "user"
        // and baseUrl "host:8080" give "user@host:8080"; with no authorization the key is just
        // "host:8080".
        String authUrl = request.baseUrl;
        String fullUrl = String.format("%s://%s%s%s", request.scheme, request.baseUrl, request.basePath, request.path);
        if (request.authorization != null) {
            authUrl = String.format("%s@%s", request.authorization.toAuthString(), request.baseUrl);
        }

        // The CLT path needs a body with non-null content type. A NullPointerException from a
        // missing body inside the try below is wrapped as ApplicationUnderTestException, like any
        // other failure there.
        if (request.isCLT) {
            CookieManager cookieManager = ctx.getCookieManager();
            HttpClient client = createCLTClient(ctx, cookieManager);
            try {
                VersionInfoService versionInfoService = new VersionInfoService(client);
                // update the version information in the request body.
                request.body.content = versionInfoService.updateVersionInfo(new OutSystemsURL(fullUrl),
                        request.body.content);
                // Replaces the headers with a fresh mutable list, dropping any user-defined
                // headers before the anonymous ones are added.
                request.headers = new ArrayList<Header>();
                if (!request.body.contentType.contains("application/json")) {
                    request.body.contentType = "application/json";
                }
                AuthenticationUtility.createAnonymousAuthHeaders()
                        .forEach(entry -> request.headers.add(new Header(entry.getKey(), entry.getValue())));
            } catch (OutSystemsActionPackException e) {
                // Rethrown unchanged so its message reaches the user without the generic wrapper.
                throw e;
            } catch (Exception e) {
                throw new ApplicationUnderTestException(
                        "Unable to collect version information for " + fullUrl + ". Cause: " + e, e);
            }

            // Each authorization branch below follows one pattern: it authenticates and stores the
            // request under authUrl, or, when reuse is allowed and a stored entry exists, copies
            // headers and cookies from that entry. An authorization matching none of the branches
            // leaves only the anonymous headers.
            if (request.authorization instanceof CLT20ODCAwsCognitoAuthentication) {
                // Authentication is skipped only when reuseAuthentication is true and the context
                // already holds a request for authUrl.
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20ODCAwsCognitoAuthentication> helper = new CognitoHelper(
                            client);
                    helper.authenticate((CLT20ODCAwsCognitoAuthentication) request.authorization, request);
                    // The helper is expected to leave an Authorization header on the request; a
                    // missing header means the login failed.
                    Optional<Header> existingHeader = request.headers.stream()
                            .filter(header -> header.key.toLowerCase().equals("authorization")).findAny();
                    if (!existingHeader.isPresent()) {
                        throw new OutSystemsActionPackException(
                                "Unable to authenticate");
                    }
                    // Only that header is kept and cookies are cleared, so this login depends on
                    // the header alone.
                    request.cookies = new ArrayList<>();
                    request.headers = new ArrayList<Header>(List.of(existingHeader.get()));
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    // The stored lists are assigned, not copied. NoAuthentication replaces the
                    // login authorization so the copied headers and cookies stand on their own.
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            } else if (request.authorization instanceof CLT20OS11DefaultLoginAuthentication) {
                // No reuse branch exists here. placeAuthenticationOnRequest always runs and reads
                // the "nr" cookies still held in the shared cookie manager from an earlier login.
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    // Authenticate with the server and collect the authentication.
                    AuthenticationHelper<CLT20OS11DefaultLoginAuthentication> helper = new LoginHelper(client,
                            cookieManager);
                    helper.authenticate((CLT20OS11DefaultLoginAuthentication) request.authorization, request);
                    ctx.addPreviousRequest(authUrl, request);
                }
                placeAuthenticationOnRequest(request, cookieManager);

            } else if (request.authorization instanceof CLT20OS11OktaAuthentication) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11OktaAuthentication> helper = new OktaLoginHelper(
                            client, cookieManager);
                    helper.authenticate((CLT20OS11OktaAuthentication) request.authorization, request);

                    // Both cookies are looked up by name prefix across every cookie in the store.
                    // With several matches, findAny may return any one of them.
                    HttpCookie nr1Cookie = cookieManager.getCookieStore().getCookies().stream()
                            .filter(c -> c.getName().startsWith("nr1"))
                            .findAny()
                            .orElse(null);
                    HttpCookie nr2Cookie = cookieManager.getCookieStore().getCookies().stream()
                            .filter(c -> c.getName().startsWith("nr2"))
                            .findAny()
                            .orElse(null);
                    // The check "anonymous" is case-insensitive on the nr1 value, so a session
                    // that is still anonymous counts as a failed login.
                    if (nr1Cookie == null || nr2Cookie == null
                            || nr1Cookie.getValue().toLowerCase().contains("anonymous")) {
                        throw new OutSystemsActionPackException(
                                "Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
                    }
                    request.headers = new ArrayList<>();
                    request.cookies = new ArrayList<>();
                    // Unlike placeAuthenticationOnRequest, every cookie in the store is copied,
                    // and the two values are added again under the fixed names nr1Users and
                    // nr2Users.
                    cookieManager.getCookieStore().getCookies().forEach(cookie -> {
                        request.cookies.add(new Cookie(cookie.getName(), cookie.getValue()));
                    });
                    List<Map.Entry<String, String>> authHeaders = AuthenticationUtility.createAuthHeaders(nr1Cookie.getValue(),
                            nr2Cookie.getValue());
                    authHeaders.forEach(header -> {
                        request.headers.add(new Header(header.getKey(), header.getValue()));
                    });
                    request.cookies.add(new Cookie("nr1Users", nr1Cookie.getValue()));
                    request.cookies.add(new Cookie("nr2Users", nr2Cookie.getValue()));
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            } else if (request.authorization instanceof CLT20OS11OktaOIDCAuthentication) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11OktaOIDCAuthentication> helper = new OIDCLoginHelper(
                            client, cookieManager);
                    // Headers and cookies are derived from the cookie store by the shared helper,
                    // and the result is stored for reuse.
                    helper.authenticate((CLT20OS11OktaOIDCAuthentication) request.authorization, request);
                    // Collect the authentication from the cookies and place it on the request.
                    placeAuthenticationOnRequest(request, cookieManager);
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            } else if (request.authorization instanceof CLT20ODCEntraAuthentication entraAuth) {
                // Same flow as the CLT20ODCAwsCognitoAuthentication branch: only the Authorization
                // header the helper places on the request is kept.
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20ODCEntraAuthentication> helper = new EntraODCHelper(client, cookieManager);
                    helper.authenticate(entraAuth, request);
                    Optional<Header> existingHeader = request.headers.stream()
                            .filter(header -> header.key.toLowerCase().equals("authorization")).findAny();
                    if (!existingHeader.isPresent()) {
                        throw new OutSystemsActionPackException(
                                "Unable to authenticate with Entra (ODC)");
                    }
                    request.cookies = new ArrayList<Cookie>();
                    request.headers = new ArrayList<Header>(List.of(existingHeader.get()));
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            } else if (request.authorization instanceof CLT20OS11EntraAuthentication entraOs11Auth) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11EntraAuthentication> helper = new EntraOS11Helper(client,
                            cookieManager);
                    helper.authenticate(entraOs11Auth, request);
                    placeAuthenticationOnRequest(request, cookieManager);
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            } else if (request.authorization instanceof CustomLoginAuthentication customAuth) {
                // Custom logins run through a controller instance created for the project; its
                // login fills the shared cookie manager, from which the headers and cookies are
                // then taken.
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    CustomLoginController loginController = new CustomLoginController();
                    loginController.createLoginInstance(ctx.getProjectId(), customAuth).login(cookieManager);
                    placeAuthenticationOnRequest(request, cookieManager);
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            }
        }

        ApiResponse apiResponse = new ApiResponse();

        // A null protocol is treated as HTTP. Any other protocol leaves apiResponse as freshly
        // constructed.
        if (request.protocol == Protocol.HTTP || request.protocol == null) {
            RequestSpecification spec = RequestToSpecification.fromHTTPRequest(request, ctx);
            ProxySpecification proxySpecification = proxyController.getRestProxy();
            if (proxySpecification != null) {
                spec.proxy(proxySpecification);
            }
            // These are the same keys and defaults used for the timeout message in send, passed as
            // HttpClient parameters in milliseconds.
            int connectionTimeout = Starter.config.getInteger("http.connection.timeout", 60 * 1000);
            int socketTimeout = Starter.config.getInteger("http.socket.timeout", 60 * 1000);
            RestAssuredConfig newConfig = RestAssured.config()
                    .httpClient(HttpClientConfig.httpClientConfig()
                            .setParam("http.socket.timeout",
                                    socketTimeout)
                            .setParam("http.connection.timeout",
                                    connectionTimeout));
            spec.config(newConfig);

            // Relaxed validation accepts any certificate and host name for this request only.
            if (ctx.getPreferences().securitySettings.certificateSettings.sslCheckingDisabled) {
                spec.relaxedHTTPSValidation();
            }
            // The method enum's name must match a RestAssured Method constant, or valueOf throws
            // IllegalArgumentException.
            Response response = spec.request(Method.valueOf(request.method.name()), request.path);

            apiResponse.statusLine = response.getStatusLine();
            apiResponse.statusCode = response.getStatusCode();
            apiResponse.body = new Body();
            apiResponse.body.contentType = response.getContentType();
            apiResponse.body.content = response.getBody().asString();
            List<Header> headers = new ArrayList<Header>();
            response.getHeaders().forEach(it -> {
                Header h = new Header();
                h.key = it.getName();
                h.value = it.getValue();
                headers.add(h);
            });
            apiResponse.headers = headers;
            List<Cookie> cookies = new ArrayList<Cookie>();
            // Optional cookie attributes are copied only when present. expiryDate becomes epoch
            // milliseconds as a string, so a date one second after the epoch gives "1000", and
            // maxAge is narrowed to int.
            response.getDetailedCookies().forEach(it -> {
                Cookie c = new Cookie();
                c.name = it.getName();
                if (it.hasValue())
                    c.value = it.getValue();
                if (it.hasComment())
                    c.comment = it.getComment();
                if (it.hasExpiryDate())
                    c.expiryDate = String.valueOf(it.getExpiryDate().getTime());
                if (it.hasDomain())
                    c.domain = it.getDomain();
                if (it.hasPath())
                    c.path = it.getPath();
                if (it.hasVersion())
                    c.version = it.getVersion();
                if (it.hasMaxAge())
                    c.maxAge = (int) it.getMaxAge();
                c.isSecured = it.isSecured();
                c.isHttpOnly = it.isHttpOnly();
                cookies.add(c);
            });
            apiResponse.cookies = cookies;
            // Elapsed time is reported in milliseconds.
            apiResponse.timeMs = response.getTimeIn(TimeUnit.MILLISECONDS);
            apiResponse.sessionId = response.getSessionId();

        } else if (request.protocol == Protocol.SOAP1_1 || request.protocol == Protocol.SOAP1_2) {

            // SOAP calls take a java.net.Proxy rather than the RestAssured proxy specification and
            // build their ApiResponse themselves.
            Proxy proxy = proxyController.getSOAPProxy();
            apiResponse = RequestToSpecification.callSoapWebService(request, ctx, proxy);
        }

        boolean storeResponseCookies = true;

        if (storeResponseCookies) {
            // Cookies are stored under a URI built only from scheme and baseUrl, without basePath
            // or path, so they apply to the whole host in the context's store.
            URI uri = new URIBuilder().setScheme(request.scheme).setHost(request.baseUrl).build();

            apiResponse.cookies.forEach(it -> {
                // A stored cookie with the same name is removed before the new one is added. Only
                // name and value go into the store; domain, path and expiry are not copied.
                Optional<HttpCookie> presentCookie = ctx.getCookieManager().getCookieStore().get(uri).stream()
                        .filter(c -> c.getName().equals(it.name)).findFirst();
                if (presentCookie.isPresent())
                    ctx.getCookieManager().getCookieStore().remove(uri, presentCookie.get());

                ctx.getCookieManager().getCookieStore().add(uri, new HttpCookie(it.name, it.value));
            });

        }

        return apiResponse;

    }

    /**
     * Takes the first cookies whose names start with "nr1" and "nr2" from the whole cookie store
     * and builds request authentication from them. Throws OutSystemsActionPackException when
     * either cookie is missing, or when the nr1 value contains "anonymous" in any case.
     */
    private static void placeAuthenticationOnRequest(SendableRequest request, CookieManager cookieManager) {
        HttpCookie nr1Cookie = cookieManager.getCookieStore().getCookies().stream()
                .filter(c -> c.getName().startsWith("nr1"))
                .findAny()
                .orElse(null);
        HttpCookie nr2Cookie = cookieManager.getCookieStore().getCookies().stream()
                .filter(c -> c.getName().startsWith("nr2"))
                .findAny()
                .orElse(null);
        if (nr1Cookie == null || nr2Cookie == null || nr1Cookie.getValue().toLowerCase().contains("anonymous")) {
            throw new OutSystemsActionPackException(
                    "Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
        }
        // Fresh mutable lists replace the translated ones, which may be unmodifiable. Any other
        // cookies and headers are discarded, leaving only the two cookies and the derived auth
        // headers.
        request.cookies = new ArrayList<>();
        request.headers = new ArrayList<>();
        request.cookies.add(new Cookie(nr1Cookie.getName(), nr1Cookie.getValue()));
        request.cookies.add(new Cookie(nr2Cookie.getName(), nr2Cookie.getValue()));
        List<Map.Entry<String, String>> authHeaders = AuthenticationUtility.createAuthHeaders(nr1Cookie.getValue(), nr2Cookie.getValue());
        authHeaders.forEach(header -> {
            request.headers.add(new Header(header.getKey(), header.getValue()));
        });
    }

}
