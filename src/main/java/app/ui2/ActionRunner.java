/*
 * Runs a save on demand. The no-argument callback calls RemoteScreenKeys.save (open the drawer)
 * with the captured focus manager, scope and drawer state, then returns Unit.
 */
package app.ui2;

import androidx.compose.material3.DrawerState;
import androidx.compose.ui.focus.FocusManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ActionRunner implements Function0 {

    public final int variant;
    public final FocusManager saver;
    public final CoroutineScope scope;
    public final DrawerState app;

    public ActionRunner(FocusManager saver, CoroutineScope scope, DrawerState app, int variant) {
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
