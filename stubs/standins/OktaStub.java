package standins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Stand-in for Okta, not the real service. /api/v1/authn checks credentials and gives a session
 * token; /oauth2/v1/authorize redeems a session token with a redirect carrying a code, or shows
 * the sign-in form, whose POST to /login checks the credentials before that redirect.
 */
public class OktaStub {
    private record Pending(String redirectUri, String state) {
    }

    private static final Map<String, String> SESSION_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Pending> SIGN_INS = new ConcurrentHashMap<>();

    static Router router(Vertx vertx) {
        Router router = Router.router(vertx);
        router.post().handler(BodyHandler.create());
        router.post("/api/v1/authn").handler(ctx -> {
            JsonObject body = ctx.body().asJsonObject();
            // Only SUCCESS with a session token is ever answered, while Okta's authn can also
            // answer MFA_REQUIRED or other statuses and includes expiresAt and the user under
            // _embedded.
            if (!Stubs.passwordMatches(body.getString("username"), body.getString("password"))) {
                ctx.response().setStatusCode(401);
                ctx.json(new JsonObject().put("errorCode", "E0000004").put("errorSummary", "Authentication failed"));
                return;
            }
            String token = Stubs.newToken();
            SESSION_TOKENS.put(token, body.getString("username"));
            ctx.json(new JsonObject().put("status", "SUCCESS").put("sessionToken", token));
        });
        router.get("/oauth2/v1/authorize").handler(OktaStub::authorize);
        router.post("/login").handler(ctx -> {
            Pending pending = SIGN_INS.get(String.valueOf(ctx.request().getFormAttribute("stateToken")));
            String user = ctx.request().getFormAttribute("username");
            if (pending == null || !Stubs.passwordMatches(user, ctx.request().getFormAttribute("password"))) {
                ctx.response().setStatusCode(401).end("<html>Sign in failed</html>");
                return;
            }
            SIGN_INS.remove(ctx.request().getFormAttribute("stateToken"));
            Stubs.redirectWithCode(ctx, pending.redirectUri(), pending.state(), user, null);
        });
        return router;
    }

    private static void authorize(RoutingContext ctx) {
        String redirectUri = ctx.queryParams().get("redirect_uri");
        String sessionToken = ctx.queryParams().get("sessionToken");
        // Only redirect_uri and client_id are checked, while Okta also requires response_type and
        // a scope containing openid, and rejects redirect URIs not registered for the client.
        if (redirectUri == null || ctx.queryParams().get("client_id") == null) {
            ctx.response().setStatusCode(400).end("<html>invalid request</html>");
        } else if (sessionToken != null) {
            String user = SESSION_TOKENS.remove(sessionToken);
            if (user == null) {
                ctx.response().setStatusCode(401).end("<html>invalid session token</html>");
            } else {
                Stubs.redirectWithCode(ctx, redirectUri, ctx.queryParams().get("state"), user, null);
            }
        } else {
            String stateToken = Stubs.newToken();
            SIGN_INS.put(stateToken, new Pending(redirectUri, ctx.queryParams().get("state")));
            ctx.response().putHeader("Content-Type", "text/html").end("<html><form method=\"post\" action=\"/login\">"
                    + "<input type=\"hidden\" name=\"stateToken\" value=\"" + stateToken + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\"></form></html>");
        }
    }
}
