package standins;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.RequestOptions;

/**
 * A small forward HTTP proxy for trying the proxy preferences: it sends each absolute-URI request
 * on and returns the answer with a "Via: 1.1 stub-proxy" header.
 */
public class ForwardProxyStub {

    static void start(Vertx vertx, int port) {
        HttpClient client = vertx.createHttpClient();
        vertx.createHttpServer().requestHandler(request -> {
            if (!request.uri().startsWith("http://")) {
                request.response().setStatusCode(400).end("not a proxy request");
                return;
            }
            request.body().compose(body -> client.request(new RequestOptions().setMethod(request.method()).setAbsoluteURI(request.uri()))
                    .compose(out -> {
                        out.headers().addAll(request.headers()).remove("Content-Length").remove("Proxy-Connection");
                        return out.send(body);
                    })
                    .compose(answer -> answer.body().onSuccess(answerBody -> {
                        request.response().setStatusCode(answer.statusCode()).headers().addAll(answer.headers())
                                .remove("Content-Length").remove("Transfer-Encoding").add("Via", "1.1 stub-proxy");
                        request.response().end(answerBody);
                    })))
                    .onFailure(e -> request.response().setStatusCode(502).end(String.valueOf(e.getMessage())));
        }).listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().join();
    }
}
