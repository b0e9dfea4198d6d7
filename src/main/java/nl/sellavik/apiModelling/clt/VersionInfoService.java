/*
 * Fetches a module's version token over the injected HttpClient from
 * base/module/moduleservices/moduleversioninfo, and writes it into an action call's JSON body as
 * versionInfo.moduleVersion. updateVersionInfo calls getVersionInfo each time, so every update
 * costs one GET.
 */
package nl.sellavik.apiModelling.clt;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import josf.util.ObjectMapper;

/**
 * Reads the current version of an app's module, as its action calls must carry it.
 */
public class VersionInfoService {
    private final HttpClient httpClient;

    public VersionInfoService(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public VersionInfo getVersionInfo(OutSystemsURL url) throws Exception {
        // The module is the first path segment, e.g. a URL with path /Shop/Home gives module Shop.
        URI versionUri = URI.create(url.getBaseUrl() + "/" + url.getModule() + "/moduleservices/moduleversioninfo");
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(versionUri).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // The reply is parsed before the status is checked, so a non-JSON error page fails here
        // with a parse exception rather than the IOException below.
        JsonNode token = ObjectMapper.getMapper().readTree(response.body()).get("versionToken");
        if (response.statusCode() != 200 || token == null) {
            throw new IOException("No version information at " + versionUri + ": HTTP " + response.statusCode());
        }
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.moduleVersion = token.asText();
        return versionInfo;
    }

    /**
     * The action call's body with its versionInfo set to the app's current one.
     */
    public String updateVersionInfo(OutSystemsURL url, String body) throws Exception {
        // The body must be a JSON object, or the cast fails; an existing versionInfo is replaced.
        ObjectNode node = (ObjectNode) ObjectMapper.getMapper().readTree(body);
        // valueToTree turns the result into {"moduleVersion": token}.
        node.set("versionInfo", ObjectMapper.getMapper().valueToTree(getVersionInfo(url)));
        return ObjectMapper.getMapper().writeValueAsString(node);
    }
}
