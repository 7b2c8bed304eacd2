/*
 * Resubmits a saved entry. It follows the same flow as SubmitRequestAction but sends the captured
 * RepoEntry's url field instead of text read from a state. It raises the busy state, clears the
 * error state, and launches a FetchResultHandler on the captured scope, then returns Unit.
 */
package app.ui2;

import app.settings2.RepoEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RetrySubmitAction implements Function0 {

    public final RepoEntry request;
    public final CoroutineScope scope;
    public final S.Y_2 busyState;
    public final S.Y_2 errorState;
    public final Function2 connector;
    public final Function1 onSuccess;
    public final Function0 onDone;
    public final String url;

    public RetrySubmitAction(RepoEntry f0Var, c4.c_2 ttsScope, S.Y_2 mutableState, S.Y_2 mutableState2,
            Function2 function2, Function1 callback1, Function0 action, String str) {
        this.request = f0Var;
        this.scope = ttsScope;
        this.busyState = mutableState;
        this.errorState = mutableState2;
        this.connector = function2;
        this.onSuccess = callback1;
        this.onDone = action;
        this.url = str;
    }

    @Override
    public final Object invoke() {
        // The entry's url is sent as read, with no z1 or toString step. The separate url field
        // goes to the handler as its fifth argument.
        String string = this.request.url;
        c4.c_2 ttsScope = (c4.c_2) this.scope;
        H.v_2 connectionDefaults = RemoteScreenKeys.DEFAULTS;
        Boolean busy = Boolean.TRUE;
        S.Y_2 busyState = this.busyState;
        // Busy goes true and error goes null before the launch. Both state objects are then handed
        // to the handler with the connector, onSuccess and onDone.
        busyState.setValue(busy);
        S.Y_2 errorState = this.errorState;
        errorState.setValue(null);
        X3.E_2.v(ttsScope, null, null,
                new FetchResultHandler(connector, string, onSuccess, onDone, url, errorState, busyState, null), 3);
        return Unit.INSTANCE;
    }
}
