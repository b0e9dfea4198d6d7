package standins;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Stand-in for AWS Cognito's user pool endpoint, not the real service: InitiateAuth with
 * USER_PASSWORD_AUTH for the ODC app stand-in's client, answering tokens for good credentials and
 * NotAuthorizedException otherwise.
 */
public class CognitoStub {

    static Router router(Vertx vertx) {
        Router router = Router.router(vertx);
        router.post().handler(BodyHandler.create());
        router.post("/").handler(ctx -> {
            JsonObject body = ctx.body().asJsonObject();
            JsonObject params = body.getJsonObject("AuthParameters", new JsonObject());
            String error = !"AWSCognitoIdentityProviderService.InitiateAuth".equals(ctx.request().getHeader("X-Amz-Target")) ? "UnknownOperationException"
                    : !OdcAppStub.AMPLIFY_CLIENT_ID.equals(body.getString("ClientId")) ? "ResourceNotFoundException"
                    : !"USER_PASSWORD_AUTH".equals(body.getString("AuthFlow")) ? "InvalidParameterException"
                    : null;
            if (error == null) {
                Stubs.LOGINS.incrementAndGet();
                error = Stubs.passwordMatches(params.getString("USERNAME"), params.getString("PASSWORD")) ? null : "NotAuthorizedException";
            }
            if (error != null) {
                ctx.response().setStatusCode(400);
                ctx.json(new JsonObject().put("__type", error).put("message", "Incorrect username or password, or a bad request."));
                return;
            }
            String token = Stubs.newToken();
            Stubs.TOKENS.put(token, params.getString("USERNAME"));
            // Every token here is a random hex string, not a JWT as Cognito issues, and the result
            // lacks the RefreshToken that Cognito returns for USER_PASSWORD_AUTH.
            ctx.json(new JsonObject().put("AuthenticationResult", new JsonObject().put("IdToken", token)
                    .put("AccessToken", Stubs.newToken()).put("TokenType", "Bearer").put("ExpiresIn", 3600)));
        });
        return router;
    }
}
