/*
 * Stops LocalRuntimeService from the main thread, but only if the request still matches the
 * current generation and keepAlive is off.
 */
package app.runtime;

import com.dalvaro.andcode.runtime.local.LocalRuntimeService;

public final class StopServiceRunnable implements Runnable {
    public final LocalRuntimeService service;
    public final long token;

    public StopServiceRunnable(LocalRuntimeService localRuntimeService, long j) {
        this.service = localRuntimeService;
        this.token = j;
    }

    @Override
    public final void run() {
        LocalRuntimeService localRuntimeService = this.service;
        long j = this.token;
        synchronized (localRuntimeService.lock) {
            if (!localRuntimeService.keepAlive && localRuntimeService.generation.get() == j) {
                // Flag 1 also removes the foreground notification, and stopSelf then ends the
                // service. Both calls run while the lock is held, so the check and the stop form
                // one step for any code that takes the same lock.
                localRuntimeService.stopForeground(1);
                localRuntimeService.stopSelf();
            }
        }
    }
}
