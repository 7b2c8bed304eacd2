/*
 * Resume point for EventSource2.searchText. It records the resume value, sets the top bit of
 * state, and re-enters searchText with null path and query and itself as continuation.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SearchTextContinuation
        extends ContinuationImpl {

    public String path;
    public String query;
    public Object result;
    public final EventSource2 store;
    public int state;

    public SearchTextContinuation(EventSource2 store, Continuation continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public Object invokeSuspend(Object object) {
        this.result = object;
        this.state |= Integer.MIN_VALUE;
        return this.store.searchText(null, null, this);
    }
}
