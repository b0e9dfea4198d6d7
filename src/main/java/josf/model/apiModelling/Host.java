/*
 * Model whose only state is an Authorization, public and unset by default.
 */
package josf.model.apiModelling;

import josf.model.apiModelling.components.authentication.Authorization;

public class Host {
    public Authorization authentication;
}
