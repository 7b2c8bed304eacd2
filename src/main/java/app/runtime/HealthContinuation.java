/*
 * Resume point for ProviderClient.health. It records the resume value, sets the top bit of state,
 * and re-enters health on provider2, returning its answer without wrapping.
 */
package app.runtime;

import coroutines.Continuation;
import continuations.ContinuationImpl;

public final class HealthContinuation extends ContinuationImpl {
    public final ProviderClient provider2;
    public Object result;
    public int state;
    public ProviderClient provider;

    public HealthContinuation(ProviderClient providerClient, Continuation continuation) {
        super(continuation);
        this.provider2 = providerClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return provider2.health(this);
    }
}
