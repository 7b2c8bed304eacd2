/*
 * Resume point for a suspended EventSource2.removeProviderAuth call. It records the resume value,
 * sets the top bit of state and re-enters that method with itself as continuation, passing null
 * for the other argument.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RemoveProviderAuthContinuation
        extends ContinuationImpl {

    public String provider;
    public Object result;
    public int state;
    public final EventSource2 store;

    public RemoveProviderAuthContinuation(EventSource2 store, Continuation continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public Object invokeSuspend(Object object) {
        this.result = object;
        this.state |= Integer.MIN_VALUE;
        return this.store.removeProviderAuth(null, this);
    }
}
