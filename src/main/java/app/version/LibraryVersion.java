/*
 * Immutable pair of library name and version, the only concrete LibraryVersionBase here; both
 * fields reject null at construction, so the getters never return null.
 */
package app.version;

import javax.annotation.Nonnull;

final class LibraryVersion extends LibraryVersionBase {
    private final String libraryName;
    private final String version;

    LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Nonnull
    public String getLibraryName() {
        return this.libraryName;
    }

    @Nonnull
    public String getVersion() {
        return this.version;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LibraryVersionBase)) {
            return false;
        }
        LibraryVersionBase libraryVersionBase = (LibraryVersionBase) obj;
        // Equality holds against any LibraryVersionBase with the same name and version, not only
        // against this class.
        if (!this.libraryName.equals(libraryVersionBase.getLibraryName()) || !this.version.equals(libraryVersionBase.getVersion())) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The name hash is mixed with the constant 1000003 before the XOR with the version hash,
        // so swapping name and version usually changes the result.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    public String toString() {
        return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
    }
}
