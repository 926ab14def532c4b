/*
 * Provides a user-agent string that lists library versions. The component container builds it
 * through LibraryVersionFactory from every LibraryVersionBase registered into its set, and that
 * set is formatted once at construction; getUserAgent then appends the current contents of the
 * LibraryRegistry on each call.
 */
package app.version;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionComponent implements UserAgentProvider {
    private final String userAgent;

    private final LibraryRegistry registry;

    LibraryVersionComponent(Set<LibraryVersionBase> libraryVersions, LibraryRegistry registry) {
        this.userAgent = buildUserAgent(libraryVersions);
        this.registry = registry;
    }

    public static com.google.firebase.components.Component<UserAgentProvider> getComponent() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(UserAgentProvider.class);
        builder.add(Dependency.setOf(LibraryVersionBase.class));
        builder.factory(LibraryVersionFactory.getInstance());
        return builder.build();
    }

    /**
     * Formats entries as name/version joined by single spaces, in the set's iteration order, so
     * a/1 and b/2 become "a/1 b/2"; an empty set gives an empty string.
     */
    private static String buildUserAgent(Set<LibraryVersionBase> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersionBase> it = versions.iterator();
        while (it.hasNext()) {
            LibraryVersionBase version = it.next();
            builder.append(version.getLibraryName());
            builder.append('/');
            builder.append(version.getVersion());
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        Set<LibraryVersionBase> libraries = this.registry.getLibraries();
        // Skipping the join when the registry is empty avoids a trailing space after the fixed
        // part.
        if (libraries.isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + buildUserAgent(this.registry.getLibraries());
    }
}
