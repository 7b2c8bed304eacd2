/*
 * Resume point for RuntimeEnvironment.fetchProviders. It records the resume value, marks state,
 * and re-enters fetchProviders on repository2.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import keys.FetchKey;
import kotlin.Result;

public final class ProviderFetchContinuation extends ContinuationImpl {
    public Object key;
    public final RuntimeEnvironment repository2;
    public Object result;
    public int state;
    public int state2;
    public RuntimeEnvironment repository;
    public FetchKey key2;

    public ProviderFetchContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.repository2 = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object fetchResult = repository2.fetchProviders(this);
        // A completed answer is boxed in Result; the suspended marker goes back bare so the caller
        // stays suspended.
        return fetchResult == CoroutineSingletons.COROUTINE_SUSPENDED ? fetchResult : new Result(fetchResult);
    }
}
