package nl.sellavik.apiModelling.clt;

/**
 * The version of the app's module that an action call carries; the app refuses an outdated one.
 */
public class VersionInfo {
    public String moduleVersion;
}
