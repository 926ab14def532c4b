package app.version;

import com.google.firebase.components.e;
import com.google.firebase.components.g;

/**
 * Stateless shared factory. Each call builds a LibraryVersionComponent bound to the process-wide
 * LibraryRegistry.
 */
final class LibraryVersionFactory implements g {
    private static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

    private LibraryVersionFactory() {
    }

    public static g getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e componentContainer) {
        return new LibraryVersionComponent(componentContainer.b(LibraryVersionBase.class), LibraryRegistry.getInstance());
    }
}
