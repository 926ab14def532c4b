/*
 * Reports which daily heartbeat is due for an SDK id; the result codes add up, so SDK 1 plus
 * GLOBAL 2 gives COMBINED 3.
 */
package app.heartbeat;

public interface HeartBeatInfo {
    HeartBeatResult checkHeartBeat(String heartBeatId);

    public enum HeartBeatResult {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        private HeartBeatResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
