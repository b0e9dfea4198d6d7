package nl.sellavik.apiModelling.clt;

import josf.model.apiModelling.SendableRequest;

/**
 * Logs in with an authorization of type T, leaving the login where the request's caller reads it.
 */
public interface AuthenticationHelper<T> {
    void authenticate(T auth, SendableRequest request);
}
