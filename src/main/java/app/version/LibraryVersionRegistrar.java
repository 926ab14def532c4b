/*
 * Turns one library name and version into a component that joins the LibraryVersionBase set; null
 * arguments throw.
 */
package app.version;

public class LibraryVersionRegistrar {
    public static com.google.firebase.components.Component<?> createComponent(String libraryName, String version) {
        return com.google.firebase.components.Component.intoSet(LibraryVersionBase.create(libraryName, version), LibraryVersionBase.class);
    }
}
