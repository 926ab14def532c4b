/*
 * Abstract name and version pair; create is its factory method and always builds a LibraryVersion.
 */
package app.version;

import javax.annotation.Nonnull;

abstract class LibraryVersionBase {
    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();

    static LibraryVersionBase create(String libraryName, String version) {
        return new LibraryVersion(libraryName, version);
    }
}
