/*
 * Answers heartbeat checks by asking the shared HeartBeatStorage whether a per-id beat and the
 * global beat are each due, then merging both answers into one HeartBeatResult. getComponent
 * registers this class with the component container, which builds it through HeartBeatFactory once
 * a Context is available.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Dependency;

public class HeartBeatInfoImpl implements HeartBeatInfo {

    private HeartBeatStorage storage;

    HeartBeatInfoImpl(Context context) {
        storage = HeartBeatStorage.getInstance(context);
    }

    public static com.google.firebase.components.Component<HeartBeatInfo> getComponent() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(HeartBeatFactory.getInstance());
        return builder.build();
    }

    @Override
    public HeartBeatInfo.HeartBeatResult checkHeartBeat(String heartBeatId) {
        long now = System.currentTimeMillis();
        // Both checks run on every call and each one records the current time when due, so a
        // single call uses up the day's beat for that id and the global one; the first call on
        // fresh storage returns COMBINED, a repeat within 24 hours NONE.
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
