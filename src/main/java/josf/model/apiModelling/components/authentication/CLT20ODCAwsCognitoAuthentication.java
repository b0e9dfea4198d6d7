/*
 * Credentials that CognitoHelper sends to InitiateAuth as USERNAME and PASSWORD.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20ODCAwsCognitoAuthentication extends Authorization {
    public String username;
    public String password;
}
