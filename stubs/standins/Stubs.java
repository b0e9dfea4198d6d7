package standins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

/**
 * Starts every stand-in of stubs/ on 127.0.0.1 (none is the real server) and holds what they
 * share: the users who may sign in, and the codes and tokens the sign-in stand-ins issued, which
 * the app stand-ins accept.
 */
public class Stubs {
    public static final int OS11_PORT = 18081, ODC_PORT = 18082, ENTRA_PORT = 18083, OKTA_PORT = 18084,
            COGNITO_PORT = 18085, PROXY_PORT = 18086;
    static final String ENTRA = "http://127.0.0.1:" + ENTRA_PORT, OKTA = "http://127.0.0.1:" + OKTA_PORT;

    record User(String password, String totpSecret, boolean staySignedIn) {
    }

    /** alice signs in plainly, bob with a TOTP code, carol through the "stay signed in" page. */
    static final Map<String, User> USERS = Map.of(
            "alice", new User("alice-pass", null, false),
            "bob", new User("bob-pass", "bob-totp-secret", false),
            "carol", new User("carol-pass", null, true));

    record Grant(String user, String codeChallenge) {
    }

    static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Logins the stand-ins carried out: login and callback actions, Cognito's InitiateAuth. */
    public static final AtomicInteger LOGINS = new AtomicInteger();

    public static void main(String[] args) {
        start();
    }

    public static void start() {
        Vertx vertx = Vertx.vertx();
        listen(vertx, OS11_PORT, OutSystems11AppStub.router(vertx));
        listen(vertx, ODC_PORT, OdcAppStub.router(vertx));
        listen(vertx, ENTRA_PORT, EntraStub.router(vertx));
        listen(vertx, OKTA_PORT, OktaStub.router(vertx));
        listen(vertx, COGNITO_PORT, CognitoStub.router(vertx));
        ForwardProxyStub.start(vertx, PROXY_PORT);
    }

    private static void listen(Vertx vertx, int port, Router router) {
        vertx.createHttpServer().requestHandler(router).listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().join();
    }

    static boolean passwordMatches(String user, String password) {
        return USERS.containsKey(user) && USERS.get(user).password().equals(password);
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Redirects the browser to the client's redirect URI with a new code for the user. */
    static void redirectWithCode(RoutingContext ctx, String redirectUri, String state, String user, String challenge) {
        String code = newToken();
        CODES.put(code, new Grant(user, challenge));
        ctx.redirect(redirectUri + "?code=" + code + "&state=" + state + "&session_state=" + newToken());
    }
}
