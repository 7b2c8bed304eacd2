/*
 * Resume point for EventSource2.respondToPermission. It records the resume value, sets the top bit of
 * state, and re-enters respondToPermission with null arguments, false for the boolean and itself as
 * continuation.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.runtime.PermissionChoice;

public final class ProviderAuthContinuation
        extends ContinuationImpl {

    public boolean enabled;
    public String name;
    public String provider;
    public Object result;
    public final EventSource2 store;
    public PermissionChoice type;
    public int state;

    public ProviderAuthContinuation(EventSource2 store, Continuation continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public Object invokeSuspend(Object object) {
        this.result = object;
        this.state |= Integer.MIN_VALUE;
        return this.store.respondToPermission(null, null, null, false, this);
    }
}
