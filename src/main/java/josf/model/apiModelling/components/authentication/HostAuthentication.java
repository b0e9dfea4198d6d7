/*
 * A field-less Authorization subtype, told apart from others only by its type.
 */
package josf.model.apiModelling.components.authentication;

public class HostAuthentication extends Authorization {
}
