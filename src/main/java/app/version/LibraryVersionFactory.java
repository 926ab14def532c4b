/*
 * Stateless singleton factory the component container invokes to build LibraryVersionComponent
 * from all LibraryVersionBase entries it holds, paired with the process-wide LibraryRegistry.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class LibraryVersionFactory implements ComponentFactory {
    private static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

    private LibraryVersionFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        return new LibraryVersionComponent(componentContainer.setOf(LibraryVersionBase.class), LibraryRegistry.getInstance());
    }
}
