/*
 * Resume point for ServerStore.loadState. It stores the resume value, flags state and re-enters
 * loadState. Whatever loadState answers, suspended marker included, goes straight back without
 * being wrapped in Result.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import keys.StoreKey;

public final class ServerStateContinuation extends ContinuationImpl {
    public final ServerStore store;
    public StoreKey key;
    public Object result;
    public int state;
    public Object value;

    public ServerStateContinuation(ServerStore serverStore, Continuation continuation) {
        super(continuation);
        this.store = serverStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return store.loadState(this);
    }
}
