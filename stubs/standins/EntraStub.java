package standins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bastiaanjansen.otp.TOTPGenerator;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Stand-in for Microsoft Entra's sign-in, not the real service. The authorize page embeds sFT,
 * urlPost and sCtx; the credentials POST answers an sErrorCode page for a wrong password, the
 * ConvergedTFA page for a user with a TOTP secret (BeginAuth, EndAuth checking the code, then
 * ProcessAuth), the KMSI page for a user who stays signed in, or else the redirect to the
 * client's redirect URI with code, state and session_state. The token endpoint exchanges a code,
 * checking its PKCE verifier, for an access token.
 */
public class EntraStub {
    private static final class Flow {
        String redirectUri, state, challenge, flowToken, user;
        boolean verified;
    }

    /** Sign-ins under way, by their sCtx. */
    private static final Map<String, Flow> FLOWS = new ConcurrentHashMap<>();

    static Router router(Vertx vertx) {
        Router router = Router.router(vertx);
        router.post().handler(BodyHandler.create());
        router.get("/:tenant/oauth2/v2.0/authorize").handler(EntraStub::authorize);
        router.post("/:tenant/login").handler(EntraStub::credentials);
        router.post("/common/SAS/BeginAuth").handler(ctx -> {
            Flow flow = flow(ctx.body().asJsonObject().getString("ctx"), ctx.body().asJsonObject().getString("flowToken"));
            ctx.json(flow == null || flow.verified ? new JsonObject().put("Success", false)
                    : new JsonObject().put("Success", true).put("FlowToken", flow.flowToken = Stubs.newToken()).put("SessionId", Stubs.newToken()));
        });
        router.post("/common/SAS/EndAuth").handler(ctx -> {
            JsonObject body = ctx.body().asJsonObject();
            Flow flow = flow(body.getString("ctx"), body.getString("flowToken"));
            String secret = flow == null ? null : Stubs.USERS.get(flow.user).totpSecret();
            boolean verified = secret != null && TOTPGenerator.withDefaultValues(secret.getBytes()).verify(body.getString("AdditionalAuthData", ""));
            if (verified) {
                flow.verified = true;
            }
            ctx.json(verified ? new JsonObject().put("Success", true).put("FlowToken", flow.flowToken = Stubs.newToken())
                    : new JsonObject().put("Success", false));
        });
        router.post("/common/SAS/ProcessAuth").handler(EntraStub::finish);
        router.post("/kmsi").handler(EntraStub::finish);
        router.post("/:tenant/oauth2/v2.0/token").handler(EntraStub::token);
        return router;
    }

    private static Flow flow(String ctx, String flowToken) {
        Flow flow = ctx == null ? null : FLOWS.get(ctx);
        return flow != null && flow.flowToken.equals(flowToken) ? flow : null;
    }

    private static void page(RoutingContext ctx, JsonObject config) {
        ctx.response().putHeader("Content-Type", "text/html").end("<html><script>$Config=" + config.encode() + ";</script></html>");
    }

    private static void authorize(RoutingContext ctx) {
        Flow flow = new Flow();
        flow.redirectUri = ctx.queryParams().get("redirect_uri");
        flow.state = ctx.queryParams().get("state");
        flow.challenge = ctx.queryParams().get("code_challenge");
        // Only redirect_uri and client_id are required here, while Entra also demands
        // response_type and rejects a redirect_uri that is not registered for the client.
        if (flow.redirectUri == null || ctx.queryParams().get("client_id") == null) {
            ctx.response().setStatusCode(400);
            page(ctx, new JsonObject().put("sErrorCode", "900144"));
            return;
        }
        String sCtx = Stubs.newToken();
        FLOWS.put(sCtx, flow);
        page(ctx, new JsonObject().put("sFT", flow.flowToken = Stubs.newToken())
                .put("urlPost", "/" + ctx.pathParam("tenant") + "/login").put("sCtx", sCtx));
    }

    private static void credentials(RoutingContext ctx) {
        String sCtx = ctx.request().getFormAttribute("ctx");
        Flow flow = flow(sCtx, ctx.request().getFormAttribute("flowToken"));
        String user = ctx.request().getFormAttribute("login");
        if (flow == null || !Stubs.passwordMatches(user, ctx.request().getFormAttribute("passwd"))) {
            page(ctx, new JsonObject().put("sErrorCode", flow == null ? "90015" : "50126"));
            return;
        }
        flow.user = user;
        flow.flowToken = Stubs.newToken();
        JsonObject config = new JsonObject().put("sFT", flow.flowToken).put("sCtx", sCtx);
        if (Stubs.USERS.get(user).totpSecret() != null) {
            String origin = "http://" + ctx.request().authority();
            page(ctx, config.put("pgid", "ConvergedTFA").put("urlBeginAuth", origin + "/common/SAS/BeginAuth")
                    .put("urlEndAuth", origin + "/common/SAS/EndAuth").put("urlPost", "/common/SAS/ProcessAuth"));
        } else if (Stubs.USERS.get(user).staySignedIn()) {
            flow.verified = true;
            page(ctx, config.put("pgid", "KmsiInterrupt").put("urlPost", "/kmsi"));
        } else {
            FLOWS.remove(sCtx);
            Stubs.redirectWithCode(ctx, flow.redirectUri, flow.state, user, flow.challenge);
        }
    }

    /** ProcessAuth after a verified TOTP code, or the KMSI page's answer. */
    private static void finish(RoutingContext ctx) {
        Flow flow = flow(ctx.request().getFormAttribute("ctx"), ctx.request().getFormAttribute("flowToken"));
        if (flow == null || !flow.verified) {
            page(ctx, new JsonObject().put("sErrorCode", "50076"));
            return;
        }
        FLOWS.remove(ctx.request().getFormAttribute("ctx"));
        Stubs.redirectWithCode(ctx, flow.redirectUri, flow.state, flow.user, flow.challenge);
    }

    /**
     * Only code and code_verifier are read, while Entra also requires grant_type, client_id and a
     * redirect_uri matching the authorize request, none of which this stub checks.
     */
    private static void token(RoutingContext ctx) {
        Stubs.Grant grant = Stubs.CODES.remove(String.valueOf(ctx.request().getFormAttribute("code")));
        String verifier = ctx.request().getFormAttribute("code_verifier");
        if (grant == null || (grant.codeChallenge() != null && (verifier == null || !grant.codeChallenge().equals(s256(verifier))))) {
            ctx.response().setStatusCode(400).end(new JsonObject().put("error", "invalid_grant").encode());
            return;
        }
        String token = Stubs.newToken();
        Stubs.TOKENS.put(token, grant.user());
        // The access token is a random hex string rather than a JWT, and no id_token comes back,
        // though Entra returns one when the openid scope was requested.
        ctx.json(new JsonObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
