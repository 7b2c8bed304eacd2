/*
 * Resume point for ServerStore.refresh. It records the resume value, marks state with the top bit,
 * and re-enters refresh, returning its answer, suspended marker included, without wrapping.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import keys.StoreKey;

public final class ServerRefreshContinuation extends ContinuationImpl {
    public final ServerStore store;
    public StoreKey key;
    public Object result;
    public int state;
    public Object value;

    public ServerRefreshContinuation(ServerStore serverStore, Continuation continuation) {
        super(continuation);
        this.store = serverStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return store.refresh(this);
    }
}
