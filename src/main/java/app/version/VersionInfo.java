package app.version;

public final class VersionInfo {
    public static String getVersionString() {
        // Returns null when the referenced class is absent at runtime.
        try {
            return d.a_2.f.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
