/*
 * Resume point for EventSource2.configureServer. It records the resume value, sets the top bit of
 * state, and re-enters configureServer with itself as continuation and both other arguments null.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServerConfigContinuation extends ContinuationImpl {
    public String command;
    public String name;
    public Object result;
    public int state;
    public final EventSource2 store;

    public ServerConfigContinuation(EventSource2 store, Continuation continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return store.configureServer(null, null, this);
    }
}
