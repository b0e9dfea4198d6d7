package nl.sellavik.receivePorts.api;

import java.net.CookieManager;
import java.net.http.HttpClient;

import josf.model.apiModelling.components.authentication.CustomLoginAuthentication;

import nl.sellavik.apiModelling.clt.os11.defaultLogin.LoginHelper;

/**
 * Custom logins: the app's login action called with the inputs the user modelled for it.
 */
public class CustomLoginController {

    public interface LoginInstance {
        /**
         * Logs in, leaving the nr1/nr2 session cookies in the cookie manager.
         */
        void login(CookieManager cookieManager);
    }

    public LoginInstance createLoginInstance(String projectId, CustomLoginAuthentication auth) {
        return cookieManager -> new LoginHelper(HttpClient.newBuilder().cookieHandler(cookieManager).build(), cookieManager)
                .login(auth.loginUrl, auth.loginViewName, auth.inputParameters);
    }
}
