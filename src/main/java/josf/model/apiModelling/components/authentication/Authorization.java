package josf.model.apiModelling.components.authentication;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.vertx.core.json.Json;

/**
 * How a request logs in. The JSON carries the subtype's simple name in "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(NoAuthentication.class),
        @JsonSubTypes.Type(HostAuthentication.class),
        @JsonSubTypes.Type(ProjectAuthentication.class),
        @JsonSubTypes.Type(CustomLoginAuthentication.class),
        @JsonSubTypes.Type(CLT20OS11DefaultLoginAuthentication.class),
        @JsonSubTypes.Type(CLT20OS11OktaAuthentication.class),
        @JsonSubTypes.Type(CLT20OS11OktaOIDCAuthentication.class),
        @JsonSubTypes.Type(CLT20OS11EntraAuthentication.class),
        @JsonSubTypes.Type(CLT20ODCAwsCognitoAuthentication.class),
        @JsonSubTypes.Type(CLT20ODCEntraAuthentication.class) })
public abstract class Authorization {

    /**
     * The credential part of the login cache key: the whole authorization, so other credentials
     * get a login of their own.
     */
    public String toAuthString() {
        return Json.encode(this);
    }
}
