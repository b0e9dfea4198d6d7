/*
 * Unchecked exception carrying only a message; the login helpers wrap their failures in it.
 */
package nl.sellavik.apiModelling.clt;

public class OutSystemsActionPackException extends RuntimeException {
    public OutSystemsActionPackException(String message) {
        super(message);
    }
}
