package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.e;
import com.google.firebase.components.g;

/**
 * Stateless, so one shared instance serves every registration. Each call builds a new
 * HeartBeatInfoImpl.
 */
final class HeartBeatFactory implements g {
    private static final HeartBeatFactory INSTANCE = new HeartBeatFactory();

    private HeartBeatFactory() {
    }

    public static g getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e componentContainer) {
        return new HeartBeatInfoImpl(componentContainer.a(Context.class));
    }
}
