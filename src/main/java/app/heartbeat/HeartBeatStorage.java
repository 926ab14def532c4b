/*
 * Keeps the last time each heartbeat key fired in app SharedPreferences and decides whether that
 * key is due again. getInstance returns one process-wide instance built from the first Context
 * passed; tryRecord and isGlobalDue are synchronized on it so the check and the write happen
 * together.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

class HeartBeatStorage {

    private static HeartBeatStorage instance;

    private final SharedPreferences prefs;

    private HeartBeatStorage(Context context) {
        this.prefs = context.getSharedPreferences("FirebaseAppHeartBeat", 0);
    }

    static synchronized HeartBeatStorage getInstance(Context context) {
        HeartBeatStorage local;
        synchronized (HeartBeatStorage.class) {
            if (instance == null) {
                instance = new HeartBeatStorage(context);
            }
            local = instance;
        }
        return local;
    }

    synchronized boolean isGlobalDue(long dateTimeReference) {
        return tryRecord("fire-global", dateTimeReference);
    }

    /**
     * Due when the key is absent or its stored time is at least 86,400,000 ms (24 hours) old, and
     * a due key gets the new time written; a key fired 23 hours ago returns false and stays
     * unchanged.
     */
    synchronized boolean tryRecord(String key, long dateTimeReference) {
        if (prefs.contains(key)) {
            if (dateTimeReference - prefs.getLong(key, -1) < 86400000) {
                return false;
            }
            prefs.edit().putLong(key, dateTimeReference).apply();
            return true;
        }
        prefs.edit().putLong(key, dateTimeReference).apply();
        return true;
    }
}
