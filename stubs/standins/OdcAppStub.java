package standins;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Stand-in for an OutSystems ODC app, not the real one. It serves its version info and its
 * configs (/auth/configs, naming the Cognito and Entra stand-ins), a sign-in landing page
 * (/auth/callback), and screen actions that need the current version and a bearer token one of
 * the sign-in stand-ins issued; they echo their inputs and the signed-in user.
 */
public class OdcAppStub {
    static final String AMPLIFY_CLIENT_ID = "odc-amplify-client";

    static Router router(Vertx vertx) {
        Router router = Router.router(vertx);
        router.post().handler(BodyHandler.create());
        router.get("/:module/moduleservices/moduleversioninfo")
                .handler(ctx -> ctx.json(new JsonObject().put("versionToken", OutSystems11AppStub.VERSION)));
        router.get("/auth/configs").handler(ctx -> ctx.json(new JsonObject()
                .put("region", "eu-west-1").put("amplifyClientId", AMPLIFY_CLIENT_ID).put("poolId", "eu-west-1_odcapp")
                .put("passwordPolicy", new JsonObject().put("minimumLength", 8).put("requireNumbers", false))
                .put("authorizationUrl", Stubs.ENTRA + "/odc-tenant/oauth2/v2.0/authorize")
                .put("tokenUrl", Stubs.ENTRA + "/odc-tenant/oauth2/v2.0/token")
                .put("clientId", "odc-app").put("usePkce", true).put("pkceMethod", "S256")
                .put("scopes", new JsonArray().add("openid").add("profile"))));
        router.get("/auth/callback").handler(ctx -> ctx.end("<html>signed in</html>"));
        router.post("/:module/screenservices/*").handler(ctx -> {
            if (!OutSystems11AppStub.versionMatches(ctx)) {
                return;
            }
            String bearer = ctx.request().getHeader("Authorization");
            String user = bearer == null ? null : Stubs.TOKENS.get(bearer.replaceFirst("^Bearer ", ""));
            if (user == null) {
                ctx.response().setStatusCode(401).end();
                return;
            }
            OutSystems11AppStub.answer(ctx, new JsonObject().put("User", user)
                    .put("Inputs", ctx.body().asJsonObject().getJsonObject("inputParameters")));
        });
        return router;
    }
}
