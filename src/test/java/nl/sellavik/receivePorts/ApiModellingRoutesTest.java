/*
 * Runs the service end to end over real HTTP and checks its replies. A one-time setup starts the
 * helper servers from Stubs, the service from a settings file, and a local echo server. The
 * helpers then build JSON bodies: session opens a context and returns its ctxId, send and cltUser
 * post a request under that ctxId, and path drives the extraction route. Tests share the static
 * service, its context map and the login counter, so each test opens its own session and measures
 * counter changes rather than absolute values.
 */
package nl.sellavik.receivePorts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.vertx.core.Vertx;
import io.vertx.core.http.Cookie;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import standins.Stubs;
import webApp.Starter;

/**
 * Starts the stand-ins and the service as webApp.Starter does, plus an echo server on 18090, and
 * calls the routes over HTTP.
 */
class ApiModellingRoutesTest {
    /**
     * NO_PROXY keeps any system proxy out of the way, so the only proxy involved is the one a test
     * enables in the session preferences.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
    private static final String ECHO = "http://127.0.0.1:18090";
    private static final String OS11 = "http://127.0.0.1:18081/App/screenservices/App/";
    /**
     * Two books give the wildcard test two matches, and a single name field gives the test where
     * one match comes back unwrapped.
     */
    private static final String JSON = "{\"store\":{\"name\":\"Shop\",\"book\":[{\"title\":\"A\"},{\"title\":\"B\"}]}}";
    /**
     * Two item elements let the generator test check that XPath positions count from 1 and that
     * the expression returns every match.
     */
    private static final String XML = "<root><item><name>x</name></item><item><name>y</name></item></root>";

    @BeforeAll
    static void start() throws Exception {
        Stubs.start();
        Starter.main(new String[] { "stubs/settings.json" });
        Vertx vertx = Vertx.vertx();
        // The echo server answers with JSON holding the query, the raw body and every request
        // header under its lower-cased name, so a later header with the same name overwrites an
        // earlier one. The join that follows blocks until the server is listening, so no test can
        // run before the bind.
        vertx.createHttpServer().requestHandler(request -> request.body().onSuccess(body -> {
            JsonObject echo = new JsonObject().put("query", request.query()).put("body", body.toString());
            request.headers().forEach(h -> echo.put(h.getKey().toLowerCase(), h.getValue()));
            // Each answer sets a cookie, so a test can check that response cookies are reported
            // and kept in the session's cookie store.
            request.response().addCookie(Cookie.cookie("served", "yes"));
            // A /slow request is delayed 3000 ms; the 504 test relies on the service giving up
            // before then, and every other request is answered after 1 ms.
            vertx.setTimer(request.path().equals("/slow") ? 3000 : 1, t -> request.response().end(echo.encode()));
        })).listen(18090, "127.0.0.1").toCompletionStage().toCompletableFuture().join();
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The buffers become {{name}} placeholders in later requests. The quote buffer holds embedded
     * double quotes, so substituting it into a JSON body only round-trips if the value is escaped.
     */
    private static String session(JsonObject preferences) throws Exception {
        JsonObject buffers = new JsonObject().put("user", "alice").put("secret", "alice-pass").put("quote", "say \"hi\"");
        return new JsonObject(post("/api/session", new JsonObject().put("projectId", "p1").put("preferences", preferences)
                .put("buffers", buffers).encode()).body()).getString("ctxId");
    }

    /** The ApiStep or error body, with the HTTP status as "status". */
    private static JsonObject send(String ctxId, JsonObject request, JsonObject hostAuthentication) throws Exception {
        // The request id is always "r1". The host authentication sits beside the request so that a
        // HostAuthentication request can be resolved from it.
        HttpResponse<String> response = post("/api/send/" + ctxId, new JsonObject().put("sendableRequest", request)
                .put("host", new JsonObject().put("authentication", hostAuthentication)).put("request", new JsonObject().put("id", "r1")).encode());
        // Success and error bodies are merged with the status, and callers tell them apart by
        // checking for a "message" key.
        return new JsonObject(response.body()).put("status", response.statusCode());
    }

    private static JsonObject send(String ctxId, JsonObject request) throws Exception {
        return send(ctxId, request, auth("NoAuthentication"));
    }

    /**
     * Fields are read as key/value pairs: auth("T", "a", "1") gives {"type":"T","a":"1"}. An odd
     * count throws at fields[i + 1].
     */
    private static JsonObject auth(String type, String... fields) {
        JsonObject auth = new JsonObject().put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            auth.put(fields[i], fields[i + 1]);
        }
        return auth;
    }

    /**
     * Splits a full URL into its parts: for ECHO + "/echo", scheme is http, baseUrl is the echo
     * server's host:port and path is /echo. All lists start empty and authorization starts as
     * none.
     */
    private static JsonObject request(String url, String method) {
        URI uri = URI.create(url);
        return new JsonObject().put("scheme", uri.getScheme()).put("baseUrl", uri.getAuthority()).put("basePath", "")
                .put("path", uri.getPath()).put("method", method).put("cookies", new JsonArray()).put("headers", new JsonArray())
                .put("parameters", new JsonArray()).put("authorization", auth("NoAuthentication"));
    }

    /** The user the app's action saw through a CLT call, or the error message. */
    private static String cltUser(String ctxId, String appUrl, JsonObject authorization, boolean reuse) throws Exception {
        // Against the app server shown below, ActionGetData is not one of the login actions, so it
        // falls to the default branch. That branch echoes the inputs and the user of the session
        // that matches the CSRF token.
        JsonObject answer = send(ctxId, request(appUrl + "Main/ActionGetData", "POST").put("isCLT", true).put("reuseAuthentication", reuse)
                .put("authorization", authorization)
                .put("body", new JsonObject().put("content", "{\"inputParameters\":{\"Id\":5}}").put("contentType", "application/json")));
        // An error body carries "message" and is returned as is. Otherwise the action's answer is
        // parsed from the body content and its data.User is returned, which is empty for an
        // anonymous call.
        return answer.containsKey("message") ? answer.getString("message")
                : new JsonObject(answer.getJsonObject("response").getJsonObject("body").getString("content")).getJsonObject("data").getString("User");
    }

    private static String cltUser(String ctxId, JsonObject authorization) throws Exception {
        return cltUser(ctxId, OS11, authorization, false);
    }

    private static HttpResponse<String> path(String path, String content) throws Exception {
        String body = new JsonObject().put("content", content).put("contentType", "text/plain").encode();
        // Both the path segment and the whole JSON body are URL-encoded, which is why the failure
        // test finds the encoded body coming back unchanged.
        return post("/api/path/" + URLEncoder.encode(path, StandardCharsets.UTF_8), URLEncoder.encode(body, StandardCharsets.UTF_8));
    }

    @Test
    void sessionOpensAndSendRefusesUnknownBuffersAndSessions() throws Exception {
        String ctxId = session(new JsonObject());
        // The path references a buffer the session never defined, so the send must fail with 422
        // and name the missing buffer.
        JsonObject unknownBuffer = send(ctxId, request(ECHO + "/", "GET").put("path", "/{{missing}}"));
        assertEquals(422, unknownBuffer.getInteger("status"));
        assertTrue(unknownBuffer.getString("message").contains("missing"));
        // An unknown ctxId fails with the same 422 status, but with a message telling the caller
        // to close the current session.
        JsonObject noSession = send("nope", request(ECHO + "/", "GET"));
        assertEquals(422, noSession.getInteger("status"));
        assertTrue(noSession.getString("message").startsWith("Close the current test session"));
    }

    @Test
    void jsonPathGivesAllMatchesOrOneUnwrapped() throws Exception {
        // A wildcard path returns a JSON array of every match.
        assertEquals(new JsonArray().add("A").add("B"), new JsonArray(path("$.store.book[*].title", JSON).body()));
        // A single match comes back as the bare JSON value, here a quoted string, not as a
        // one-element array.
        assertEquals("\"Shop\"", path("$.store.name", JSON).body());
    }

    @Test
    void xPathGivesTheNodesText() throws Exception {
        assertEquals(new JsonArray().add("x").add("y"), new JsonArray(path("/root/item/name", XML).body()));
    }

    @Test
    void badPathAnswers417WithTheRawBodyAndPlainTextComesBack() throws Exception {
        HttpResponse<String> bad = path("$.[", JSON);
        assertEquals(417, bad.statusCode());
        // The 417 body starts with the URL-encoded form of the posted {"content... body, so the
        // raw request is echoed back.
        assertTrue(bad.body().startsWith("%7B%22content"));
        // Text that is neither JSON nor XML comes back with 200; "+" is the form encoding of its
        // space.
        HttpResponse<String> plain = path("$.a", "just text");
        assertEquals(200, plain.statusCode());
        assertTrue(plain.body().contains("just+text"));
    }

    @Test
    void pathGeneratorsNameTheNodeAtTheOffset() throws Exception {
        // The offset is one past the opening quote of "B", so it lands on the B itself, which is
        // the title of the second book, index 1.
        JsonObject json = new JsonObject().put("json", JSON).put("offset", JSON.indexOf("\"B\"") + 1);
        assertEquals("[ \"$.store.book[1].title\" ]", post("/api/jsonPaths", json.encode()).body());
        // Offset 0 points at the opening brace, which names no node, so the answer is an empty
        // list.
        assertEquals("[ ]", post("/api/jsonPaths", json.put("offset", 0).encode()).body());
        // The first 'y' in XML is the text of the second name element, giving the 1-based position
        // item[2].
        JsonObject xml = new JsonObject().put("xml", XML).put("offset", XML.indexOf('y'));
        assertEquals("[ \"/root/item[2]/name\" ]", post("/api/xPaths", xml.encode()).body());
    }

    @Test
    void httpRequestCarriesBufferValuesAndTheAnswerComesBack() throws Exception {
        String ctxId = session(new JsonObject());
        // The same buffer goes into a header, a cookie, a query parameter and a JSON body, so each
        // substitution path is checked against what the echo server received.
        JsonObject step = send(ctxId, request(ECHO + "/echo", "POST")
                .put("headers", new JsonArray().add(new JsonObject().put("key", "X-User").put("value", "{{user}}")))
                .put("cookies", new JsonArray().add(new JsonObject().put("name", "c").put("value", "{{user}}")))
                .put("parameters", new JsonArray().add(new JsonObject().put("key", "q").put("value", "{{user}}")))
                .put("body", new JsonObject().put("content", "{\"say\":\"{{quote}}\"}").put("contentType", "application/json")));
        JsonObject response = step.getJsonObject("response");
        assertEquals(200, response.getInteger("statusCode"));
        JsonObject echo = new JsonObject(response.getJsonObject("body").getString("content"));
        assertEquals("alice", echo.getString("x-user"));
        assertEquals("c=alice", echo.getString("cookie"));
        assertEquals("q=alice", echo.getString("query"));
        assertEquals("say \"hi\"", new JsonObject(echo.getString("body")).getString("say"));
        assertEquals("served", response.getJsonArray("cookies").getJsonObject(0).getString("name"));
        // The service keeps the echo server's cookie in this session's cookie store. get(0) works
        // because the session is new and has no other cookie.
        assertEquals("yes", Starter.contextMap.get(ctxId).getCookieManager().getCookieStore().getCookies().get(0).getValue());
        // With an empty scheme, a baseUrl that already contains the scheme must still reach the
        // echo server.
        JsonObject fromBaseUrl = send(ctxId, request(ECHO + "/echo", "GET").put("scheme", "").put("baseUrl", ECHO));
        assertEquals(200, fromBaseUrl.getJsonObject("response").getInteger("statusCode"));
    }

    @Test
    void soapEnvelopesGoWithTheirVersionsContentType() throws Exception {
        String ctxId = session(new JsonObject());
        JsonObject soap = request(ECHO + "/soap", "POST").put("action", "urn:Get")
                .put("body", new JsonObject().put("content", "<Envelope/>"));
        // copy() is needed because the SOAP 1.2 call below mutates soap itself.
        JsonObject soap11 = send(ctxId, soap.copy().put("protocol", "SOAP1_1")).getJsonObject("response").getJsonObject("body");
        assertTrue(soap11.getString("content").contains("\"content-type\":\"text/xml; charset=utf-8\""));
        // The action arrives wrapped in quotes. The escapes are doubled because the echoed headers
        // sit as JSON inside the content string.
        assertTrue(soap11.getString("content").contains("\"soapaction\":\"\\\"urn:Get\\\"\""));
        String soap12 = send(ctxId, soap.put("protocol", "SOAP1_2")).getJsonObject("response").getJsonObject("body").getString("content");
        // For version 1.2 the action travels as a content-type parameter rather than as a separate
        // header.
        assertTrue(soap12.contains("application/soap+xml; charset=utf-8; action=\\\"urn:Get\\\""));
        assertTrue(soap12.contains("<Envelope/>"));
    }

    @Test
    void enabledProxyCarriesTheRequest() throws Exception {
        // The proxy is enabled through the session preferences, under
        // securitySettings.proxySettings.
        JsonObject proxy = new JsonObject().put("isEnabledForAPIRequests", true).put("host", "127.0.0.1").put("port", Stubs.PROXY_PORT);
        String ctxId = session(new JsonObject().put("securitySettings", new JsonObject().put("proxySettings", proxy)));
        JsonArray headers = send(ctxId, request(ECHO + "/echo", "GET")).getJsonObject("response").getJsonArray("headers");
        // The Via header is added by the proxy on the way back, which proves the request went
        // through it.
        assertTrue(headers.contains(new JsonObject().put("key", "Via").put("value", "1.1 stub-proxy")));
    }

    @Test
    void closedPortAnswers422AndSlowServer504() throws Exception {
        String ctxId = session(new JsonObject());
        // Nothing listens on this port, so the connection is refused; the message names the method
        // and the full URL.
        JsonObject closed = send(ctxId, request("http://127.0.0.1:18099/x", "GET"));
        assertEquals(422, closed.getInteger("status"));
        assertEquals("Network error: unable to connect to GET http://127.0.0.1:18099/x", closed.getString("message"));
        assertEquals(504, send(ctxId, request(ECHO + "/slow", "GET")).getInteger("status"));
    }

    @Test
    void hostAuthenticationPointingAtTheProjectTakesThePreferences() throws Exception {
        JsonObject preferences = new JsonObject().put("apiAUTPreferences", new JsonObject()
                .put("authentication", auth("CLT20ODCAwsCognitoAuthentication", "username", "{{user}}")));
        // The request asks for host authentication, and the host points at the project, so the
        // preferences' apiAUTPreferences authentication is used.
        JsonObject step = send(session(preferences), request(ECHO + "/echo", "GET").put("authorization", auth("HostAuthentication")),
                auth("ProjectAuthentication"));
        // The sent authorization has its buffer resolved to the buffered user, and the password
        // absent from the preferences is sent as an explicit null.
        assertEquals(auth("CLT20ODCAwsCognitoAuthentication", "username", "alice").putNull("password"),
                step.getJsonObject("sentRequest").getJsonObject("authorization"));
    }

    @Test
    void cltCallWithoutLoginCarriesTheCurrentVersion() throws Exception {
        // An empty user means the app server accepted the anonymous call. A version or CSRF-token
        // mismatch would give a 400 or 403 body without data instead.
        assertEquals("", cltUser(session(new JsonObject()), auth("NoAuthentication")));
    }

    @Test
    void defaultAndCustomLogins() throws Exception {
        String ctxId = session(new JsonObject());
        String login = OS11 + "Common/Login/ActionLogin";
        JsonObject defaultLogin = auth("CLT20OS11DefaultLoginAuthentication", "loginUrl", login, "loginViewName", "Common.Login",
                "username", "{{user}}", "password", "{{secret}}");
        assertEquals("alice", cltUser(ctxId, defaultLogin));
        // The app server answers a wrong password with anonymous cookies, so the login is reported
        // as failed. The put changes defaultLogin, which is not used again.
        assertTrue(cltUser(ctxId, defaultLogin.put("password", "wrong")).startsWith("Unable to authenticate. Please validate the credentials"));
        // Custom login sends its inputParameters to the login action as given, without buffer
        // fields.
        JsonObject custom = auth("CustomLoginAuthentication", "loginUrl", login, "loginViewName", "Common.Login")
                .put("inputParameters", new JsonObject().put("Username", "carol").put("Password", "carol-pass"));
        assertEquals("carol", cltUser(ctxId, custom));
    }

    @Test
    void reusedLoginSendsNoNewLogin() throws Exception {
        String ctxId = session(new JsonObject());
        JsonObject defaultLogin = auth("CLT20OS11DefaultLoginAuthentication", "loginUrl", OS11 + "Common/Login/ActionLogin",
                "loginViewName", "Common.Login", "username", "bob", "password", "bob-pass");
        // LOGINS counts logins across all tests, so only the change during this test is checked.
        int logins = Stubs.LOGINS.get();
        assertEquals("bob", cltUser(ctxId, OS11, defaultLogin, true));
        assertEquals("bob", cltUser(ctxId, OS11, defaultLogin, true));
        // Exactly one login across two calls proves the second call reused the first one's
        // authentication.
        assertEquals(logins + 1, Stubs.LOGINS.get());
    }

    private static JsonObject entraOs11(String user, String password) {
        return auth("CLT20OS11EntraAuthentication", "loginUrl", OS11 + "Common/Login/ActionCreateAuthenticationURL",
                "callbackUrl", OS11 + "CallbackPage/ActionInitializeCallback", "username", user, "password", password);
    }

    @Test
    void entraOs11LoginsPlainWithTotpAndThroughKmsi() throws Exception {
        String ctxId = session(new JsonObject());
        assertEquals("alice", cltUser(ctxId, entraOs11("alice", "alice-pass")));
        // This user needs a second factor, so the call only succeeds when a totpSecret is
        // supplied.
        assertEquals("bob", cltUser(ctxId, entraOs11("bob", "bob-pass").put("totpSecret", "bob-totp-secret")));
        assertEquals("carol", cltUser(ctxId, entraOs11("carol", "carol-pass")));
    }

    @Test
    void entraOs11RefusesAWrongPasswordAndMfaWithoutSecret() throws Exception {
        String ctxId = session(new JsonObject());
        // The password failure is reported with the numeric error code from the login page.
        assertEquals("Microsoft Entra authentication failed. Error: 50126", cltUser(ctxId, entraOs11("alice", "wrong")));
        // The same user without a totpSecret is refused with a message naming the missing field.
        assertTrue(cltUser(ctxId, entraOs11("bob", "bob-pass")).contains("no totpSecret was provided"));
    }

    @Test
    void oktaLoginsWithSessionTokenAndSignInPage() throws Exception {
        String ctxId = session(new JsonObject());
        // The same credentials are checked against both login types.
        for (String type : new String[] { "CLT20OS11OktaAuthentication", "CLT20OS11OktaOIDCAuthentication" }) {
            JsonObject okta = auth(type, "oktaUrl", "http://127.0.0.1:" + Stubs.OKTA_PORT, "loginUrl",
                    OS11 + "Common/Login/ActionCreateOktaAuthenticationURL", "callbackUrl", OS11 + "CallbackPage/ActionInitializeCallback",
                    "username", "alice", "password", "alice-pass");
            // The OIDC variant is given no separate oktaUrl and relies on the URL that the login
            // action returns.
            if (type.endsWith("OIDCAuthentication")) {
                okta.remove("oktaUrl");
            }
            assertEquals("alice", cltUser(ctxId, okta));
            // The put changes okta, but each loop pass builds a new object, so the next type
            // starts from the correct password.
            assertTrue(cltUser(ctxId, okta.put("password", "wrong")).startsWith("Unable to authenticate. Please validate the credentials"));
        }
    }

    @Test
    void odcEntraLogin() throws Exception {
        String ctxId = session(new JsonObject());
        String odc = "http://127.0.0.1:" + Stubs.ODC_PORT + "/App/screenservices/App/";
        JsonObject entra = auth("CLT20ODCEntraAuthentication", "username", "alice", "password", "alice-pass");
        assertEquals("alice", cltUser(ctxId, odc, entra, false));
        assertTrue(cltUser(ctxId, odc, entra.put("password", "wrong"), false).startsWith("Unable to authenticate with Entra (ODC)"));
    }

    @Test
    void odcCognitoLoginIsReusedAndRefusesAWrongPassword() throws Exception {
        String ctxId = session(new JsonObject());
        String odc = "http://127.0.0.1:" + Stubs.ODC_PORT + "/App/screenservices/App/";
        JsonObject cognito = auth("CLT20ODCAwsCognitoAuthentication", "username", "bob", "password", "bob-pass");
        // Taken before the two reused calls, so that they together may add only one login.
        int logins = Stubs.LOGINS.get();
        assertEquals("bob", cltUser(ctxId, odc, cognito, true));
        assertEquals("bob", cltUser(ctxId, odc, cognito, true));
        assertEquals(logins + 1, Stubs.LOGINS.get());
        // Reuse is off here, so a fresh login is attempted, and its refusal message carries the
        // exception name.
        assertTrue(cltUser(ctxId, odc, cognito.put("password", "wrong"), false).contains("NotAuthorizedException"));
    }
}
