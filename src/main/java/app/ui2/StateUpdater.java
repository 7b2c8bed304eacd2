/*
 * Reads or writes one captured mutable state, with the action number fixed at construction
 * choosing the operation. Actions 0 and 1 return the current value as a Boolean or a RemoteState.
 * The others write a fixed value (true, false, null, a RepoInputMode or z3.w_2.h), flip a Boolean,
 * or replace a ConnectionFailure with a ConnectionRetry, and return Unit.
 */
package app.ui2;

import app.remote.RemoteState;
import app.state.ConnectionFailure;
import app.state.ConnectionResult;
import app.state.ConnectionRetry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateUpdater implements Function0 {

    public final int action;
    public final S.Y_2 targetState;

    public StateUpdater(S.Y_2 mutableState, int r2) {
        this.action = r2;
        this.targetState = mutableState;
    }

    @Override
    public final Object invoke() {
        ConnectionFailure failure = null;
        Unit n = Unit.INSTANCE;
        S.Y_2 mutableState = this.targetState;
        switch (this.action) {
            case 0:
                {
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    Boolean value = (Boolean) mutableState.getValue();
                    // Unboxing here throws NullPointerException if the state holds null, before
                    // anything is returned.
                    value.booleanValue();
                    return value;
                }
            case 1:
                {
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    return (RemoteState) mutableState.getValue();
                }
            case 2:
                // This delegates to RemoteScreenKeys.updateResult with null instead of writing the
                // state directly.
                RemoteScreenKeys.updateResult(mutableState, null);
                return n;
            case 3:
                {
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    ConnectionResult value = (ConnectionResult) mutableState.getValue();
                    // Only a ConnectionFailure is replaced, with its message carried into the new
                    // ConnectionRetry. Any other value, null included, leaves the state unchanged.
                    if (value instanceof ConnectionFailure) {
                        failure = (ConnectionFailure) value;
                    }
                    if (failure != null) {
                        mutableState.setValue(new ConnectionRetry(failure.message));
                    }
                    return n;
                }
            case 4:
                {
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    mutableState.setValue(Boolean.TRUE);
                    return n;
                }
            case 5:
                {
                    RepoInputMode mode = RepoInputMode.REPOS;
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    mutableState.setValue(mode);
                    return n;
                }
            case 6:
                {
                    RepoInputMode mode = RepoInputMode.URL;
                    H.v_2 defaults = RemoteScreenKeys.DEFAULTS;
                    mutableState.setValue(mode);
                    return n;
                }
            case 7:
                mutableState.setValue(Boolean.FALSE);
                return n;
            case 8:
                mutableState.setValue(null);
                return n;
            case 9:
                mutableState.setValue(z3.w_2.h);
                return n;
            case 10:
                mutableState.setValue(Boolean.FALSE);
                return n;
            default:
                // Every action number above 10 lands here and toggles the Boolean. A null value
                // would throw on unboxing.
                mutableState.setValue(!(Boolean) mutableState.getValue());
                return n;
        }
    }
}
