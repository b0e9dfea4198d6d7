/*
 * Builds what sends a modelled request: for HTTP a RestAssured specification from its URL parts,
 * headers, cookies, query parameters and body; for SOAP a hand-built POST over HttpURLConnection
 * whose reply is copied into a fresh ApiResponse. The SOAP path reads the SSL preference through
 * getEffectiveSslContext and its timeouts from Starter.config. The headers, cookies and parameters
 * lists must be non-null, as each is iterated without a check.
 */
package nl.sellavik.apiModelling;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Protocol;
import josf.test.TestContext;

import webApp.Starter;

/**
 * Turns a modelled request into what sends it: a RestAssured specification, or a SOAP call.
 */
public class RequestToSpecification {

    /**
     * Everything but the path, which the caller passes when sending.
     */
    public static RequestSpecification fromHTTPRequest(SendableRequest request, TestContext ctx) {
        RequestSpecification spec = RestAssured.given()
                .baseUri(request.scheme + "://" + request.baseUrl)
                .basePath(request.basePath == null ? "" : request.basePath);
        request.headers.forEach(h -> spec.header(h.key, h.value));
        request.cookies.forEach(c -> spec.cookie(c.name, c.value));
        // Parameters always go to the query string, whatever the method.
        request.parameters.forEach(p -> spec.queryParam(p.key, p.value));
        // A body with null content sends nothing; a null contentType leaves the type to
        // RestAssured's defaults.
        if (request.body != null && request.body.content != null) {
            if (request.body.contentType != null) {
                spec.contentType(request.body.contentType);
            }
            spec.body(request.body.content);
        }
        return spec;
    }

    /**
     * POSTs the envelope to scheme://baseUrl basePath path through the proxy.
     */
    public static ApiResponse callSoapWebService(SendableRequest request, TestContext ctx, Proxy proxy) throws Exception {
        // The parts are concatenated as they are, so basePath and path must be non-null and bring
        // their own leading slashes.
        URL url = new URL(request.scheme + "://" + request.baseUrl + request.basePath + request.path);
        // The caller supplies the proxy, e.g. Proxy.NO_PROXY for a direct connection.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        SSLContext sslContext = getEffectiveSslContext(ctx);
        // The context applies only when one was returned and the connection is https; plain http
        // ignores the setting.
        if (sslContext != null && connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(sslContext.getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        // Both timeouts are in milliseconds, read from the configuration with 60000 as the
        // fallback.
        connection.setConnectTimeout(Starter.config.getInteger("http.connection.timeout", 60 * 1000));
        connection.setReadTimeout(Starter.config.getInteger("http.socket.timeout", 60 * 1000));
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream, or the envelope cannot be written.
        connection.setDoOutput(true);
        String action = request.action == null ? "" : request.action;
        // SOAP 1.1 names the action in a separate quoted SOAPAction header; any other protocol,
        // SOAP1_2 included, puts it in the content type's action parameter.
        if (request.protocol == Protocol.SOAP1_1) {
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
        } else {
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
        }
        // Model headers are set after the SOAP ones, so a model header named Content-Type or
        // SOAPAction replaces them.
        request.headers.forEach(h -> connection.setRequestProperty(h.key, h.value));
        // Cookies are joined into one header, e.g. a=1 and b=2 give "a=1; b=2"; with none, no
        // Cookie header is sent.
        if (!request.cookies.isEmpty()) {
            connection.setRequestProperty("Cookie",
                    request.cookies.stream().map(c -> c.name + "=" + c.value).collect(Collectors.joining("; ")));
        }

        // The clock starts before the body is written, so timeMs covers sending, waiting and
        // reading the reply.
        long start = System.currentTimeMillis();
        try (OutputStream out = connection.getOutputStream()) {
            // A missing body writes zero bytes, still as a POST.
            out.write((request.body == null || request.body.content == null ? "" : request.body.content).getBytes(StandardCharsets.UTF_8));
        }
        ApiResponse response = new ApiResponse();
        // getResponseCode completes the exchange if needed and reads the status.
        response.statusCode = connection.getResponseCode();
        // In HttpURLConnection, header field 0 holds the status line, e.g. "HTTP/1.1 500 Internal
        // Server Error".
        response.statusLine = connection.getHeaderField(0);
        // For 400 and above getInputStream throws, so the error stream is read; it is null when
        // the server sent no body, giving "".
        InputStream stream = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        response.body = new Body();
        response.body.contentType = connection.getContentType();
        // The reply is decoded as UTF-8, whatever charset the content type names.
        response.body.content = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        response.timeMs = System.currentTimeMillis() - start;
        response.headers = new ArrayList<>();
        response.cookies = new ArrayList<>();
        connection.getHeaderFields().forEach((name, values) -> {
            // The status line is listed under a null key; skipping it keeps it out of the headers
            // and cookies.
            if (name == null) {
                return;
            }
            // Every value of a repeated header becomes its own Header.
            values.forEach(value -> response.headers.add(new Header(name, value)));
            if (name.equalsIgnoreCase("Set-Cookie")) {
                // Each Set-Cookie value is parsed and only name and value are kept, so attributes
                // such as Path or Max-Age are dropped.
                values.forEach(value -> HttpCookie.parse(value)
                        .forEach(c -> response.cookies.add(new Cookie(c.getName(), c.getValue()))));
            }
        });
        return response;
    }

    /**
     * A context that trusts every certificate when SSL checking is disabled in the preferences,
     * else null (the default checks).
     */
    public static SSLContext getEffectiveSslContext(TestContext ctx) throws Exception {
        if (!ctx.getPreferences().securitySettings.certificateSettings.sslCheckingDisabled) {
            return null;
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context;
    }
}
