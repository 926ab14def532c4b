package app.version;

import javax.annotation.Nonnull;

abstract class LibraryVersionBase {
    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();

    /**
     * This is the only factory. A null name or version throws NullPointerException.
     */
    static LibraryVersionBase create(String str, String str2) {
        return new LibraryVersion(str, str2);
    }
}
