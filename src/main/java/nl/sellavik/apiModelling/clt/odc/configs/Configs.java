/*
 * Plain mutable settings holder with no logic; Lombok generates getters, setters, equals, hashCode
 * and toString over every field.
 */
package nl.sellavik.apiModelling.clt.odc.configs;

import java.util.List;

import lombok.Data;

@Data
public class Configs {
    private String region;
    private String amplifyClientId;
    private String poolId;
    private String tenantId;
    private PasswordPolicy passwordPolicy;
    private String discoveryUrl;
    private String authorizationUrl;
    private String tokenUrl;
    private String userInfoUrl;
    private String logoutUrl;
    private String jwksUrl;
    private String issuer;
    private String clientId;
    private String clientSecret;
    /**
     * Boxed Boolean, so an unset value stays null rather than defaulting to false.
     */
    private Boolean usePkce;
    private String pkceMethod;
    private List<String> scopes;
}
