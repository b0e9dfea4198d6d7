package nl.sellavik.receivePorts.api;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.SendableRequest;
import lombok.Data;

/**
 * What send receives: the request to send, its host and the stored request it came from.
 */
@Data
public class FullyQualifiedSendableRequest {
    private SendableRequest sendableRequest;
    private Host host;
    private Request request;

    @Data
    public static class Request {
        public String id;
    }
}
