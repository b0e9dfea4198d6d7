/*
 * Plain string data of this login type: three URLs plus a username and password.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11OktaAuthentication extends Authorization {
    public String oktaUrl;
    public String loginUrl;
    public String callbackUrl;
    public String username;
    public String password;
}
