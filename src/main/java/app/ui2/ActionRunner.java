/*
 * Runs a save on demand. The no-argument callback calls RemoteScreenKeys.save with the captured
 * saver, scope and P.Y1_2 value, then returns Unit.
 */
package app.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ActionRunner implements Function0 {

    public final int variant;
    public final E0.h1 saver;
    public final CoroutineScope scope;
    public final P.Y1_2 app;

    public ActionRunner(E0.h1 saver, CoroutineScope scope, P.Y1_2 app, int variant) {
        this.variant = variant;
        this.saver = saver;
        this.scope = scope;
        this.app = app;
    }

    @Override
    public final Object invoke() {
        // Both branches make the same call, so the variant number does not change what runs.
        // ScheduleScreenContent creates this with variant 1.
        switch (this.variant) {
            case 0:
                RemoteScreenKeys.save(saver, scope, app);
                return Unit.INSTANCE;
            default:
                RemoteScreenKeys.save(saver, scope, app);
                return Unit.INSTANCE;
        }
    }
}
