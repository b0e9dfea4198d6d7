/*
 * A login URL and view name plus free-form named input values, all strings.
 */
package josf.model.apiModelling.components.authentication;

import java.util.Map;

public class CustomLoginAuthentication extends Authorization {
    public String loginUrl;
    public String loginViewName;
    public Map<String, String> inputParameters;
}
