/*
 * Deferred stop logic for LocalRuntimeService, tied to the generation token that was current when
 * it was created. Mode 0 hands the real stop to the main thread through StopServiceRunnable. Any
 * other mode only reports whether a stop would still apply.
 */
package app.runtime;

import android.os.Handler;
import android.os.Looper;
import com.dalvaro.andcode.runtime.local.LocalRuntimeService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceStopAction implements Function0 {
    public final int mode;
    public final LocalRuntimeService service;
    public final long token;

    public ServiceStopAction(LocalRuntimeService localRuntimeService, long j, int i) {
        this.mode = i;
        this.service = localRuntimeService;
        this.token = j;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // Posting moves the stopForeground and stopSelf calls onto the main looper. The
                // runnable repeats the check because state can change before it runs.
                new Handler(Looper.getMainLooper()).post(new StopServiceRunnable(this.service, this.token));
                return Unit.INSTANCE;
            default:
                LocalRuntimeService localRuntimeService = this.service;
                long j = this.token;
                boolean z4 = false;
                synchronized (localRuntimeService.lock) {
                    // Taking the lock makes keepAlive and generation read as one snapshot. A token
                    // from an older generation, or keepAlive being set, gives false.
                    if (!localRuntimeService.keepAlive && localRuntimeService.generation.get() == j) {
                        z4 = true;
                    }
                }
                return Boolean.valueOf(z4);
        }
    }
}
