/*
 * Proxy host and port, and whether API requests are routed through it.
 */
package josf.test;

public class ProxySettings {
    public boolean isEnabledForAPIRequests;
    public String host;
    public int port;
}
