/*
 * Submit callback. It reads the text state, passes it through U3.s_2.z1 and toString, sets busy to
 * true and error to null, then launches a FetchResultHandler on the captured scope through
 * X3.E_2.v. The handler receives the connector, the text, both callbacks, the URL and both states.
 */
package app.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SubmitRequestAction implements Function0 {

    public final S.Y_2 textState;
    public final CoroutineScope scope;
    public final S.Y_2 busyState;
    public final S.Y_2 errorState;
    public final Function2 connector;
    public final Function1 onSuccess;
    public final Function0 onDone;
    public final String url;

    /**
     * invoke casts the stored scope back to c4.c_2. That cast always succeeds because this
     * constructor accepts only that type.
     */
    public SubmitRequestAction(S.Y_2 mutableState, c4.c_2 ttsScope, S.Y_2 mutableState2, S.Y_2 mutableState3,
            Function2 function2, Function1 callback1, Function0 action, String str) {
        this.textState = mutableState;
        this.scope = ttsScope;
        this.busyState = mutableState2;
        this.errorState = mutableState3;
        this.connector = function2;
        this.onSuccess = callback1;
        this.onDone = action;
        this.url = str;
    }

    @Override
    public final Object invoke() {
        H.v_2 connectionDefaults = RemoteScreenKeys.DEFAULTS;
        String text = U3.s_2.z1((String) this.textState.getValue()).toString();
        c4.c_2 ttsScope = (c4.c_2) this.scope;
        Boolean busy = Boolean.TRUE;
        S.Y_2 busyState = this.busyState;
        // Busy is raised and the error cleared before the handler is launched, so both states
        // change even if the launch does nothing more.
        busyState.setValue(busy);
        S.Y_2 errorState = this.errorState;
        errorState.setValue(null);
        X3.E_2.v(ttsScope, null, null,
                new FetchResultHandler(connector, text, onSuccess, onDone, url, errorState, busyState, null), 3);
        return Unit.INSTANCE;
    }
}
