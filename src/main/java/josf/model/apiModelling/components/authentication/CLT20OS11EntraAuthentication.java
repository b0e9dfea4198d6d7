/*
 * Plain string data of this login type: login and callback URLs, callingEspaceName, credentials
 * and totpSecret.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11EntraAuthentication extends Authorization {
    public String callbackUrl;
    public String loginUrl;
    public String callingEspaceName;
    public String username;
    public String password;
    public String totpSecret;
}
