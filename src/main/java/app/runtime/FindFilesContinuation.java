/*
 * Resume point for ProviderClient.findFiles. It records the resume value, sets the top bit of
 * state, and re-enters findFiles on provider2 with five null arguments. Its answer is returned
 * without wrapping.
 */
package app.runtime;

import coroutines.Continuation;
import continuations.ContinuationImpl;

public final class FindFilesContinuation extends ContinuationImpl {
    public String name;
    public String path;
    public Boolean recursive;
    public final ProviderClient provider2;
    public Integer limit;
    public Object result;
    public ProviderClient provider;
    public String pattern;
    public int state;

    public FindFilesContinuation(ProviderClient providerClient, Continuation continuation) {
        super(continuation);
        this.provider2 = providerClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return provider2.findFiles(null, null, null, null, null, this);
    }
}
