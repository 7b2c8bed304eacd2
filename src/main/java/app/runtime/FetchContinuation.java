/*
 * Resume point for RuntimeEnvironment.fetch. After recording the resume value and setting the top
 * bit of state, it re-enters fetch. Unless fetch suspends again, it boxes the returned value in a
 * Result for the waiting caller.
 * fetch is LocalRuntimeManager.update (fetches a newer release).
 */
package app.runtime;

import com.dalvaro.andcode.runtime.local.LocalRuntimeManager;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public final LocalRuntimeManager repository;
    public Object result;
    public int state;

    public FetchContinuation(LocalRuntimeManager runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.repository = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object fetchResult = repository.update(this);
        return fetchResult == CoroutineSingletons.COROUTINE_SUSPENDED ? fetchResult : ResultBox.box(fetchResult);
    }
}
