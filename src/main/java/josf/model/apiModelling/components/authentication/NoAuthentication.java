/*
 * A field-less Authorization subtype; its class is all it carries.
 */
package josf.model.apiModelling.components.authentication;

public class NoAuthentication extends Authorization {
}
