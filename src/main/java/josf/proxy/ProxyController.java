package josf.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;

import io.restassured.specification.ProxySpecification;

import josf.test.ProxySettings;

/**
 * Routes API requests through the proxy of the preferences while it is enabled for them.
 */
public class ProxyController {
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    private final ProxySettings settings;

    public ProxyController(ProxySettings settings) {
        this.settings = settings;
    }

    /**
     * The CLT HttpClient uses the default ProxySelector: this points it at the proxy, or back to
     * direct.
     */
    public void applyProxyForUri(boolean enabled) {
        ProxySelector.setDefault(enabled ? ProxySelector.of(new InetSocketAddress(settings.host, settings.port)) : DIRECT);
    }

    public ProxySpecification getRestProxy() {
        return settings.isEnabledForAPIRequests ? ProxySpecification.host(settings.host).withPort(settings.port) : null;
    }

    public Proxy getSOAPProxy() {
        return settings.isEnabledForAPIRequests
                ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.host, settings.port))
                : Proxy.NO_PROXY;
    }
}
