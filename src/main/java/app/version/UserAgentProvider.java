/*
 * Supplies the user-agent string built from registered library versions.
 */
package app.version;

public interface UserAgentProvider {
    String getUserAgent();
}
