/*
 * Logs in through Cognito in three steps: GET base/auth/configs for region and client id, POST an
 * InitiateAuth call with the credentials, and read AuthenticationResult.IdToken from the reply.
 * The token is appended to request.headers, so that list must be mutable. Transport and parsing
 * failures, and a reply with no token, surface as OutSystemsActionPackException.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.authentication.CLT20ODCAwsCognitoAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.odc.configs.Configs;

import webApp.Starter;

/**
 * ODC login through AWS Cognito: the app's configs name the region and client, Cognito's
 * InitiateAuth (USER_PASSWORD_AUTH) gives the token, which goes on the request as a bearer
 * Authorization header. The setting cognito.endpoint replaces the regional endpoint.
 */
public class CognitoHelper implements AuthenticationHelper<CLT20ODCAwsCognitoAuthentication> {
    private final HttpClient _httpClient;

    public CognitoHelper(HttpClient httpClient) {
        _httpClient = httpClient;
    }

    @Override
    public void authenticate(CLT20ODCAwsCognitoAuthentication auth, SendableRequest request) {
        JsonNode answer;
        try {
            // Only the base (scheme, host, port) of the full request URL is used, so the configs
            // come from the app's root.
            OutSystemsURL appUrl = new OutSystemsURL(request.scheme + "://" + request.baseUrl + request.basePath + request.path);
            Configs configs = ObjectMapper.getMapper().readValue(_httpClient.send(
                    HttpRequest.newBuilder(URI.create(appUrl.getBaseUrl() + "/auth/configs")).GET().build(),
                    HttpResponse.BodyHandlers.ofString()).body(), Configs.class);
            // By default the region from the configs goes into the endpoint's host name, e.g.
            // eu-west-1 gives cognito-idp.eu-west-1.
            String endpoint = Starter.config.getString("cognito.endpoint",
                    "https://cognito-idp." + configs.getRegion() + ".amazonaws.com/");
            // Map.of rejects null values, so a missing client id, username or password throws here
            // and is reported as a failed login.
            String initiateAuth = ObjectMapper.getMapper().writeValueAsString(Map.of(
                    "AuthFlow", "USER_PASSWORD_AUTH",
                    "ClientId", configs.getAmplifyClientId(),
                    "AuthParameters", Map.of("USERNAME", auth.username, "PASSWORD", auth.password)));
            // Cognito's JSON protocol needs the amz-json content type and an X-Amz-Target header
            // naming the operation.
            answer = ObjectMapper.getMapper().readTree(_httpClient.send(HttpRequest.newBuilder(URI.create(endpoint))
                    .header("Content-Type", "application/x-amz-json-1.1")
                    .header("X-Amz-Target", "AWSCognitoIdentityProviderService.InitiateAuth")
                    .POST(HttpRequest.BodyPublishers.ofString(initiateAuth)).build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            throw new OutSystemsActionPackException("Unable to authenticate with AWS Cognito: " + e.getMessage());
        }
        // asText(null) gives null when the path is missing, which is how a refused login is
        // detected; the HTTP status is not checked.
        String token = answer.path("AuthenticationResult").path("IdToken").asText(null);
        if (token == null) {
            // A refusal carries __type and message, e.g. NotAuthorizedException, which end up in
            // the error text.
            throw new OutSystemsActionPackException("Unable to authenticate with AWS Cognito: "
                    + answer.path("__type").asText() + " " + answer.path("message").asText());
        }
        // Appended, not replaced: an Authorization header already in the list stays, and both are
        // sent.
        request.headers.add(new Header("Authorization", "Bearer " + token));
    }
}
