/*
 * Reads or writes one captured mutable state, with the action number fixed at construction
 * choosing the operation. Actions 0 and 1 return the current value as a Boolean or a RemoteState.
 * The others write a fixed value (true, false, null, a RepoInputMode or the empty set), flip a Boolean,
 * or replace a ConnectionFailure with a ConnectionRetry, and return Unit.
 */
package app.ui2;

import app.remote.RemoteState;
import app.state.ConnectionFailure;
import app.state.ConnectionResult;
import app.state.ConnectionRetry;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class StateUpdater implements Function0 {

    public final int action;
    public final MutableState targetState;

    public StateUpdater(MutableState mutableState, int r2) {
        this.action = r2;
        this.targetState = mutableState;
    }

    @Override
    public final Object invoke() {
        ConnectionFailure failure = null;
        Unit n = Unit.INSTANCE;
        MutableState mutableState = this.targetState;
        switch (this.action) {
            case 0:
                {
                    Boolean value = (Boolean) mutableState.getValue();
                    // Unboxing here throws NullPointerException if the state holds null, before
                    // anything is returned.
                    value.booleanValue();
                    return value;
                }
            case 1:
                {
                    return (RemoteState) mutableState.getValue();
                }
            case 2:
                // This delegates to RemoteScreenKeys.updateResult with null instead of writing the
                // state directly.
                RemoteScreenKeys.updateResult(mutableState, null);
                return n;
            case 3:
                {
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
                    mutableState.setValue(Boolean.TRUE);
                    return n;
                }
            case 5:
                {
                    RepoInputMode mode = RepoInputMode.REPOS;
                    mutableState.setValue(mode);
                    return n;
                }
            case 6:
                {
                    RepoInputMode mode = RepoInputMode.URL;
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
                mutableState.setValue(SetsKt.emptySet());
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
