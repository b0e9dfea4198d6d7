package josf.test;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import josf.model.apiModelling.SendableRequest;
import josf.model.testStep.actionTypes.ApiStep;

/**
 * One test session: its project, preferences and buffers, the steps sent in it, its cookies and
 * the logins it may reuse.
 */
public class TestContext {
    private String projectId;
    private Preferences preferences = new Preferences();
    private Map<String, String> buffers = new HashMap<>();
    private final List<ApiStep> apiResponses = new ArrayList<>();
    private final CookieManager cookieManager = new CookieManager();
    /** The last request that logged in, by "authString@host". */
    private final Map<String, SendableRequest> previousRequests = new HashMap<>();

    public String getProjectId() {
        return projectId;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Map<String, String> getBuffers() {
        return buffers;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void addApiResponse(ApiStep step) {
        apiResponses.add(step);
    }

    public boolean hasRequestAuthentication(String authUrl) {
        return previousRequests.containsKey(authUrl);
    }

    public void addPreviousRequest(String authUrl, SendableRequest request) {
        previousRequests.put(authUrl, request);
    }

    public SendableRequest getPreviousRequest(String authUrl) {
        return previousRequests.get(authUrl);
    }
}
