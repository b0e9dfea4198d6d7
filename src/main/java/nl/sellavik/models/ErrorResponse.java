package nl.sellavik.models;

import io.vertx.core.json.JsonObject;

/**
 * The body of a failed route: a code, the message for the user, what was posted and the error's
 * kind.
 */
public class ErrorResponse {
    private final JsonObject errorResponse;

    public ErrorResponse(String code, String message, JsonObject request, Exception e) {
        errorResponse = new JsonObject().put("code", code).put("message", message).put("request", request)
                .put("exception", e.getClass().getName());
    }

    public JsonObject getErrorResponse() {
        return errorResponse;
    }
}
