package josf.model.testStep.actionTypes;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

/**
 * A request sent in a test session, with what came back.
 */
public class ApiStep {
    public ApiResponse response;
    public SendableRequest sentRequest;
    public boolean hasBeenSent;
    public String requestId;
}
