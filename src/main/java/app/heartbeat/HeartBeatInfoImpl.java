package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.n;

public class HeartBeatInfoImpl implements HeartBeatInfo {

    private HeartBeatStorage storage;

    /**
     * Every instance shares the process-wide HeartBeatStorage singleton, so heartbeat records are
     * common to all of them.
     */
    HeartBeatInfoImpl(Context context) {
        storage = HeartBeatStorage.getInstance(context);
    }

    public static com.google.firebase.components.d_2<HeartBeatInfo> getComponent() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(HeartBeatInfo.class);
        builder.b(n.e(Context.class));
        builder.e(HeartBeatFactory.getInstance());
        return builder.c();
    }

    @Override
    public HeartBeatInfo.HeartBeatResult checkHeartBeat(String heartBeatId) {
        long now = System.currentTimeMillis();
        // Both checks write a new timestamp when they are due, so each call uses up the heartbeat
        // it reports. A second call within 24 h returns NONE.
        boolean sdkDue = storage.tryRecord(heartBeatId, now);
        boolean globalDue = storage.isGlobalDue(now);
        if (sdkDue && globalDue) {
            return HeartBeatResult.COMBINED;
        } else if (globalDue) {
            return HeartBeatResult.GLOBAL;
        } else if (sdkDue) {
            return HeartBeatResult.SDK;
        } else {
            return HeartBeatResult.NONE;
        }
    }
}
