package nl.sellavik.apiModelling.clt.odc.configs;

import lombok.Data;

/**
 * The password rules in an ODC app's configs.
 */
@Data
public class PasswordPolicy {
    private Integer minimumLength;
    private Boolean requireLowercase;
    private Boolean requireUppercase;
    private Boolean requireNumbers;
    private Boolean requireSymbols;
}
