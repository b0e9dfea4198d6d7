/*
 * Carries no data: the login comes from the session preferences' authentication.
 */
package josf.model.apiModelling.components.authentication;

public class ProjectAuthentication extends Authorization {
}
