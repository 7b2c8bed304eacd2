/*
 * Resume point for RuntimeEnvironment.fetch. After recording the resume value and setting the top
 * bit of state, it re-enters fetch. Unless fetch suspends again, it boxes the returned value in a
 * Result for the waiting caller.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.Result;

public final class FetchContinuation extends ContinuationImpl {
    public final RuntimeEnvironment repository;
    public Object result;
    public int state;

    public FetchContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.repository = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object fetchResult = repository.fetch(this);
        return fetchResult == CoroutineSingletons.COROUTINE_SUSPENDED ? fetchResult : new Result(fetchResult);
    }
}
