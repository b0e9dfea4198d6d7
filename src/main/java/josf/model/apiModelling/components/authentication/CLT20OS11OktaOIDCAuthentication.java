/*
 * Plain string data of this login type: login and callback URLs, username and password.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11OktaOIDCAuthentication extends Authorization {
    public String loginUrl;
    public String callbackUrl;
    public String username;
    public String password;
}
