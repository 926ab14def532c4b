/*
 * Stateless singleton factory that the component container invokes to build a HeartBeatInfoImpl;
 * create fetches the Context that HeartBeatInfoImpl.getComponent declares as required, and
 * getInstance always returns the same instance.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartBeatFactory implements ComponentFactory {
    private static final HeartBeatFactory INSTANCE = new HeartBeatFactory();

    private HeartBeatFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        return new HeartBeatInfoImpl(componentContainer.get(Context.class));
    }
}
