package josf.test;

import josf.model.apiModelling.components.authentication.Authorization;

/**
 * The preferences of a test session, as posted when it opens.
 */
public class Preferences {
    public ApiAUTPreferences apiAUTPreferences = new ApiAUTPreferences();
    public SecuritySettings securitySettings = new SecuritySettings();

    public static class ApiAUTPreferences {
        /**
         * What a request with ProjectAuthentication logs in with.
         */
        public Authorization authentication;

        public Authorization getAuthentication() {
            return authentication;
        }
    }

    public static class SecuritySettings {
        public ProxySettings proxySettings = new ProxySettings();
        public CertificateSettings certificateSettings = new CertificateSettings();
    }

    public static class CertificateSettings {
        public boolean sslCheckingDisabled;
    }
}
