/*
 * Turns a stream of progress counts into a per-second rate and passes throttled RateMessage
 * updates to the shared ACTOR. All state is static. recordProgress locks the tracker passed in,
 * while setOutputFile and reset lock the instance, so they exclude each other only when INSTANCE
 * is the tracker used.
 */
package app.runtime;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import java.io.File;

public final class RateTracker {
    public static final RateTracker INSTANCE = new RateTracker();
    public static final MutableStateFlow<RateMessage> ACTOR = StateFlowKt.MutableStateFlow(new RateMessage(null, null, 3));
    /**
     * The same object as ACTOR.
     */
    public static final MutableStateFlow<RateMessage> channel = ACTOR;
    public static RetryPolicy stats = new RetryPolicy();
    public static long lastUpdateMillis;

    // Updates the measured rate and publishes progress at most every 250 ms, or once the total is reached.
    public static void recordProgress(RateTracker rateTracker, long j, Long l) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        synchronized (rateTracker) {
            RetryPolicy retryPolicy = stats;
            long j3 = retryPolicy.currentDelay;
            long j4 = 0;
            // A negative last-sample time, or a count lower than the last one, restarts
            // measurement from now with a rate of zero.
            if (j3 < 0 || j < retryPolicy.elapsed) {
                retryPolicy.currentDelay = jCurrentTimeMillis;
                retryPolicy.elapsed = j;
                retryPolicy.attempts = 0L;
            } else {
                long j5 = jCurrentTimeMillis - j3;
                // The rate is refreshed only after initialDelay ms have passed since the last
                // sample. A count of 1000 at t=0 and then 3000 at t=500 gives (2000*1000)/500 =
                // 4000 per second. Earlier calls reuse the stored rate.
                if (j5 >= retryPolicy.initialDelay) {
                    retryPolicy.attempts = ((j - retryPolicy.elapsed) * 1000) / j5;
                    retryPolicy.currentDelay = jCurrentTimeMillis;
                    retryPolicy.elapsed = j;
                }
                j4 = retryPolicy.attempts;
            }
            if ((l == null || j < l.longValue()) && jCurrentTimeMillis - lastUpdateMillis < 250) {
                return;
            }
            lastUpdateMillis = jCurrentTimeMillis;
            MutableStateFlow<RateMessage> stateFlow = ACTOR;
            stateFlow.setValue(new RateMessage(null, new RateUpdate(j, l, j4), 1));
        }
    }

    public final synchronized void setOutputFile(File file) {
        ACTOR.setValue(new RateMessage(file, null, 2));
    }

    public final synchronized void reset() {
        // A fresh stats object drops the old baseline, so the next recordProgress starts measuring
        // again.
        stats = new RetryPolicy();
        ACTOR.setValue(new RateMessage(null, null, 3));
    }
}
