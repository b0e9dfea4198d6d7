package standins;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.vertx.core.Vertx;
import io.vertx.core.http.Cookie;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Stand-in for an OutSystems 11 app server, not the real one. It serves a module's version info
 * and answers screen actions, POST /{module}/screenservices/.../Action{Name}: each must carry the
 * module's current version and, in x-csrftoken, the token of its nr2Users cookie (the anonymous
 * token without one). ActionLogin checks Username/Password; ActionCreateAuthenticationURL and
 * ActionCreateOktaAuthenticationURL give the Entra and Okta stand-ins' authorize URLs;
 * ActionInitializeCallback takes only a code those issued, and a CallbackURL only if it is the
 * app's callback page. Logins set nr1Users/nr2Users cookies, anonymous ones when refused. Any
 * other action echoes its inputs and the logged-in user.
 */
public class OutSystems11AppStub {
    static final String VERSION = Stubs.newToken();
    private static final String ANONYMOUS_CSRF = "T6C+9iB49TLra4jEsMeSckDMNhQ=";
    /** Logged-in users by their CSRF token. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static Router router(Vertx vertx) {
        Router router = Router.router(vertx);
        router.post().handler(BodyHandler.create());
        router.get("/:module/moduleservices/moduleversioninfo")
                .handler(ctx -> ctx.json(new JsonObject().put("versionToken", VERSION)));
        router.post("/:module/screenservices/*").handler(OutSystems11AppStub::action);
        router.get("/*").handler(ctx -> ctx.end("<html>" + ctx.request().path() + "</html>"));
        return router;
    }

    /** False, with the app's refusal sent, when the call's version info is not the current one. */
    static boolean versionMatches(RoutingContext ctx) {
        JsonObject versionInfo = ctx.body().asJsonObject().getJsonObject("versionInfo", new JsonObject());
        if (VERSION.equals(versionInfo.getString("moduleVersion"))) {
            return true;
        }
        ctx.response().setStatusCode(400).end(new JsonObject().put("exception", "VersionMismatch").encode());
        return false;
    }

    static void answer(RoutingContext ctx, JsonObject data) {
        ctx.json(new JsonObject().put("versionInfo", new JsonObject().put("hasModuleVersionChanged", false)).put("data", data));
    }

    private static void action(RoutingContext ctx) {
        if (!versionMatches(ctx)) {
            return;
        }
        Cookie nr2 = ctx.request().getCookie("nr2Users");
        String csrf = ANONYMOUS_CSRF;
        for (String part : nr2 == null ? new String[0] : URLDecoder.decode(nr2.getValue(), StandardCharsets.UTF_8).split(";")) {
            csrf = part.startsWith("crf=") ? part.substring(4) : csrf;
        }
        if (!csrf.equals(ctx.request().getHeader("x-csrftoken"))) {
            ctx.response().setStatusCode(403).end(new JsonObject().put("exception", "InvalidCSRFToken").encode());
            return;
        }
        JsonObject inputs = ctx.body().asJsonObject().getJsonObject("inputParameters", new JsonObject());
        String origin = "http://" + ctx.request().authority();
        String callbackPageUrl = origin + "/" + ctx.pathParam("module") + "/CallbackPage";
        String callbackPage = URLEncoder.encode(callbackPageUrl, StandardCharsets.UTF_8);
        String path = ctx.request().path();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "ActionLogin" -> {
                Stubs.LOGINS.incrementAndGet();
                String user = inputs.getString("Username");
                startSession(ctx, Stubs.passwordMatches(user, inputs.getString("Password")) ? user : null);
            }
            case "ActionCreateAuthenticationURL" -> answer(ctx, new JsonObject().put("AuthenticationURL", Stubs.ENTRA
                    + "/common/oauth2/v2.0/authorize?client_id=os11-app&response_type=code&redirect_uri=" + callbackPage + "&state=" + Stubs.newToken()));
            case "ActionCreateOktaAuthenticationURL" -> answer(ctx, new JsonObject().put("AuthenticationURL", Stubs.OKTA
                    + "/oauth2/v1/authorize?client_id=os11-app&response_type=code&redirect_uri=" + callbackPage + "&state=" + Stubs.newToken()));
            case "ActionInitializeCallback" -> {
                Stubs.Grant grant = Stubs.CODES.remove(inputs.getString("code", ""));
                if (grant == null || !callbackPageUrl.equals(inputs.getString("CallbackURL", callbackPageUrl))) {
                    ctx.response().setStatusCode(401).end(new JsonObject().put("exception", "InvalidCode").encode());
                    return;
                }
                Stubs.LOGINS.incrementAndGet();
                startSession(ctx, grant.user());
            }
            default -> answer(ctx, new JsonObject().put("User", SESSIONS.getOrDefault(csrf, "")).put("Inputs", inputs));
        }
    }

    /** Sets the session cookies of the user, or anonymous ones for null. */
    private static void startSession(RoutingContext ctx, String user) {
        String csrf = user == null ? ANONYMOUS_CSRF : Stubs.newToken() + "+/=";
        if (user != null) {
            SESSIONS.put(csrf, user);
        }
        String nr1 = user == null ? "lid=Anonymous;tuu=0" : "lid=" + user + ";tuu=" + Stubs.newToken();
        String nr2 = "crf=" + csrf + ";uid=" + (user == null ? 0 : 1) + ";unm=" + (user == null ? "" : user);
        ctx.response().addCookie(Cookie.cookie("nr1Users", URLEncoder.encode(nr1, StandardCharsets.UTF_8)).setPath("/"));
        ctx.response().addCookie(Cookie.cookie("nr2Users", URLEncoder.encode(nr2, StandardCharsets.UTF_8)).setPath("/"));
        answer(ctx, new JsonObject());
    }
}
