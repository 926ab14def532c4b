/*
 * Reports the runtime Kotlin standard library version, or null when its classes are absent.
 */
package app.version;

public final class VersionInfo {
    public static String getVersionString() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
