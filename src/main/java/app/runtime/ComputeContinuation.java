/*
 * Suspension frame for RuntimeEnvironment.compute. It holds compute's state and stepResult between
 * suspension points and calls compute again with itself on resume.
 */
package app.runtime;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ComputeContinuation extends ContinuationImpl {
    public int label;
    public final RuntimeEnvironment runtime;
    public Object state;
    public g4.c_2 stepResult;
    public Object result;

    public ComputeContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.runtime = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objCompute = this.runtime.compute(this);
        // Only a finished value is boxed in a Result. The suspended marker must pass through
        // unchanged so that the resumer waits.
        return objCompute == CoroutineSingletons.COROUTINE_SUSPENDED ? objCompute : new Result(objCompute);
    }
}
