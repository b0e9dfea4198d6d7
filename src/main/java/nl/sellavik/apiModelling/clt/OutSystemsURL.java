package nl.sellavik.apiModelling.clt;

import java.net.URI;

/**
 * A URL of an OutSystems app, split in its base (scheme, host and port) and path.
 */
public class OutSystemsURL {
    private final URI uri;

    public OutSystemsURL(String url) {
        uri = URI.create(url);
    }

    public String getBaseUrl() {
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public String getPath() {
        return uri.getPath();
    }

    /**
     * The app's module: the first path segment.
     */
    String getModule() {
        return getPath().split("/")[1];
    }
}
