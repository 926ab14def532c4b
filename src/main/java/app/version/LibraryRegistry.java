/*
 * Process-wide holder of extra library versions, reached through a lazily built singleton;
 * getLibraries hands out a read-only view of its set.
 */
package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {
    /**
     * Volatile lets the unlocked first read in getInstance see a fully built instance, and the
     * second check inside the lock stops two threads from each creating one.
     */
    private static volatile LibraryRegistry instance;
    private final Set<LibraryVersionBase> libraries = new HashSet();

    LibraryRegistry() {
    }

    public static LibraryRegistry getInstance() {
        LibraryRegistry local = instance;
        if (local == null) {
            synchronized (LibraryRegistry.class) {
                local = instance;
                if (local == null) {
                    local = new LibraryRegistry();
                    instance = local;
                }
            }
        }
        return local;
    }

    Set<LibraryVersionBase> getLibraries() {
        Set<LibraryVersionBase> unmodifiableSet;
        synchronized (this.libraries) {
            unmodifiableSet = Collections.unmodifiableSet(this.libraries);
        }
        return unmodifiableSet;
    }
}
