/*
 * Marks a form as busy: calls setBusy(true) on the captured FormViewModel. Both switch branches do
 * the same, so the delegate number has no effect.
 */
package app.ui2;

import app.account.state.FormViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleEnabledAction implements Function0 {

    public final int delegate;
    public final FormViewModel controller;

    public ToggleEnabledAction(FormViewModel f_2Var, int r4) {
        this.delegate = r4;
        this.controller = f_2Var;
    }

    @Override
    public final Object invoke() {
        switch (this.delegate) {
            case 0:
                this.controller.setBusy(true);
                return Unit.INSTANCE;
            default:
                this.controller.setBusy(true);
                return Unit.INSTANCE;
        }
    }
}
