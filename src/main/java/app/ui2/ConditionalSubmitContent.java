/*
 * Draws a submit button only while the input mode is URL or enabled is false. It works out whether
 * submitting is allowed from the text and loading states. It remembers one SubmitRequestAction in
 * the composer until an input changes. It passes that action, the allowed flag and
 * RemoteScreenComposables.buttonContent to R2_2.b.
 */
package app.ui2;

import P.R2_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ConditionalSubmitContent implements Function2 {

    public final boolean enabled;
    public final CoroutineScope scope;
    public final Function2 content;
    public final Function1 onClick;
    public final Function0 onDismiss;
    public final String label;
    public final S.Y_2 textState;
    public final S.Y_2 modeState;
    public final S.Y_2 validState;
    public final S.Y_2 urlState;

    public ConditionalSubmitContent(boolean z, c4.c_2 ttsScope, Function2 function2, Function1 callback1,
            Function0 action, String str, S.Y_2 mutableState, S.Y_2 mutableState2, S.Y_2 mutableState3,
            S.Y_2 mutableState4) {
        this.enabled = z;
        this.scope = ttsScope;
        this.content = function2;
        this.onClick = callback1;
        this.onDismiss = action;
        this.label = str;
        this.textState = mutableState;
        this.modeState = mutableState2;
        this.validState = mutableState3;
        this.urlState = mutableState4;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        S.q_2 composer = (S.q_2) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composer.E()) {
            composer.U();
        } else if ((RepoInputMode) this.modeState.getValue() == RepoInputMode.URL || !this.enabled) {
            // This branch is reached when the mode is URL or enabled is false. With mode REPOS and
            // enabled true, nothing is drawn.
            S.V0_2 text = this.textState;
            boolean blank = U3.s_2.Z0((String) text.getValue());
            // The button is disabled while the input is blank or a request is running.
            boolean submitEnabled = true;
            // isLoading reads validState, which is the same state SubmitRequestAction receives as
            // its busy state. A running request therefore turns the button off.
            if (blank || RemoteScreenKeys.isLoading(this.validState)) {
                submitEnabled = false;
            }
            composer.a0(-1370765692);
            CoroutineScope scope = this.scope;
            // The action is rebuilt when any captured input or the text state reports a change, or
            // when P() returns S.m_2.a. Otherwise the stored instance is reused.
            boolean changed = composer.h(scope) | composer.h(this.content) | composer.f(this.onClick)
                    | composer.f(this.onDismiss) | composer.f(this.label);
            boolean invalid = composer.f(text) | changed;
            Object remembered = composer.P();
            if (invalid || remembered == S.m_2.a) {
                // urlState is passed in the error-state position, so each submit resets it to
                // null.
                remembered = new SubmitRequestAction(this.textState, (c4.c_2) scope, this.validState, this.urlState,
                        this.content, this.onClick, this.onDismiss, this.label);
                composer.k0(remembered);
            }
            Function0 onSubmit = (Function0) remembered;
            composer.q(false);
            R2_2.b(onSubmit, null, submitEnabled, null, null, null, null, null, null,
                    RemoteScreenComposables.buttonContent, composer, 805306368, 506);
        }
        return Unit.INSTANCE;
    }
}
