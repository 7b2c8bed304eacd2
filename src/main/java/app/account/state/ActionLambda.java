/*
 * Calls one of three account composables with the stored AccountUiState and AccountActions, chosen
 * by switchId: 0 gives AccountBody, 1 gives AccountFooter and any other value gives ActionButtons.
 * The Integer argument is unboxed once, before the switch, so a null throws before any call is
 * made; its value is otherwise ignored.
 */
package app.account.state;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.runtime.ButtonsKt;
import app.ui.common.AccountScreen;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActionLambda implements Function2 {
    public final int switchId;
    public final AccountUiState arg;
    public final AccountActions action;
    public final int changed;

    public ActionLambda(AccountUiState accountUiState, AccountActions accountActions, int changed, int switchId) {
        this.switchId = switchId;
        this.arg = accountUiState;
        this.action = accountActions;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int id = this.switchId;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (id) {
            case 0: {
                // Flags always come from the stored changed with bit 0 set; for example, a stored
                // 0 is passed to updateChangedFlags as 1.
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                AccountScreen.AccountBody(this.arg, this.action, composer, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                AccountScreen.AccountFooter(this.arg, this.action, composer, flags);
                return Unit.INSTANCE;
            }
            default: {
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                ButtonsKt.ActionButtons(this.arg, this.action, composer, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
