/*
 * Data of this login type: where to log in (URL, view name) and credentials.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11DefaultLoginAuthentication extends Authorization {
    public String loginUrl;
    public String loginViewName;
    public String username;
    public String password;
}
