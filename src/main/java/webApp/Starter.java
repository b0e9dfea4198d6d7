/*
 * Builds one Vert.x router and binds each /api route to a handler, then blocks until the HTTP
 * server is listening. openSession parses a TestContext from the posted body and stores it in
 * contextMap under a random id. The id it returns is the ctxId that /api/send takes in its path.
 * The static config is read once from the optional settings file before any route exists.
 */
package webApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import josf.test.TestContext;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.ApiModellingRoutes;

/**
 * Starts the service: java webApp.Starter [settings.json]. The settings are a JSON object:
 * http.port (8080), http.connection.timeout and http.socket.timeout (ms), entra.login.host and
 * cognito.endpoint.
 */
public class Starter {
    /**
     * Concurrent because openSession writes on the event loop while send runs on worker threads,
     * unordered and so possibly several at once.
     */
    public static Map<String, TestContext> contextMap = new ConcurrentHashMap<>();
    /**
     * Stays empty without an argument, so every getInteger falls back to its default, such as port
     * 8080.
     */
    public static JsonObject config = new JsonObject();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            config = new JsonObject(Files.readString(Path.of(args[0])));
        }
        Vertx vertx = Vertx.vertx();
        Router router = Router.router(vertx);
        // Registered first on every route, so each handler can read routingContext.body().
        router.route().handler(BodyHandler.create());
        router.post("/api/path/:path").handler(ApiModellingRoutes::pathParser);
        router.post("/api/jsonPaths").handler(ApiModellingRoutes::jsonPathGenerator);
        router.post("/api/xPaths").handler(ApiModellingRoutes::xPathGenerator);
        // send waits on the remote server, so it runs off the event loop.
        router.post("/api/send/:ctxId").blockingHandler(ApiModellingRoutes::send, false);
        router.post("/api/session").handler(Starter::openSession);
        // join makes main return only once the server is bound, so a caller can post right after
        // it returns.
        vertx.createHttpServer().requestHandler(router).listen(config.getInteger("http.port", 8080))
                .toCompletionStage().toCompletableFuture().join();
    }

    /**
     * Opens a test session from the posted projectId, preferences and buffers.
     */
    private static void openSession(RoutingContext routingContext) {
        try {
            // A body that is not valid JSON or does not fit TestContext lands in the catch and
            // gets a 422.
            TestContext ctx = ObjectMapper.getMapper().readValue(routingContext.body().asString(), TestContext.class);
            String ctxId = UUID.randomUUID().toString();
            contextMap.put(ctxId, ctx);
            routingContext.json(new JsonObject().put("ctxId", ctxId));
        } catch (Exception e) {
            // The request field is null because the body never parsed. The error code is the fixed
            // "0".
            routingContext.response().setStatusCode(422)
                    .end(new ErrorResponse("0", e.getMessage(), null, e).getErrorResponse().encode());
        }
    }
}
