package app.version;

public class LibraryVersionRegistrar {
    /**
     * A null libraryName or version throws NullPointerException from the LibraryVersion
     * constructor.
     */
    public static com.google.firebase.components.d_2<?> createComponent(String libraryName, String version) {
        return com.google.firebase.components.d_2.g(LibraryVersionBase.create(libraryName, version), LibraryVersionBase.class);
    }
}
