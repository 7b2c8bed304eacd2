/*
 * Suspension frame for RuntimeEnvironment.wrapResult. It holds the runtime, three Object slots,
 * the flag and any caught error across suspension, and on resume it calls wrapResult again with
 * itself.
 */
package app.runtime;

import java.io.Serializable;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WrapResultContinuation extends ContinuationImpl {
    public Object first;
    public Throwable error;
    public boolean flag;
    public int label;
    public final RuntimeEnvironment runtime;
    public Object result;
    public Object second;
    public RuntimeEnvironment thiz;
    public Object third;

    public WrapResultContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.runtime = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Serializable objWrapResult = RuntimeEnvironment.wrapResult(this.runtime, null, null, null, null, false, this);
        // The suspended marker passes through untouched so the resumer knows to wait. Any finished
        // value is boxed in a kotlin Result before it goes back to the resumer.
        return objWrapResult == CoroutineSingletons.COROUTINE_SUSPENDED ? objWrapResult : new Result(objWrapResult);
    }
}
