/*
 * Username and password that EntraODCHelper posts to the sign-in form.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20ODCEntraAuthentication extends Authorization {
    public String username;
    public String password;
}
