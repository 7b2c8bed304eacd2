/*
 * Resume point for RuntimeEnvironment.queryProvider. It records the resume value, flags state, and
 * re-enters queryProvider on repository2 with null and false as arguments. queryProvider is
 * LocalRuntimeManager.installAndStart (the providers, and whether to start).
 */
package app.runtime;

import com.dalvaro.andcode.runtime.local.LocalRuntimeManager;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProviderQueryContinuation extends ContinuationImpl {
    public boolean enabled;
    public Object key;
    public Object value;
    public Object result;
    public LocalRuntimeManager repository;
    public final LocalRuntimeManager repository2;
    public int state;

    public ProviderQueryContinuation(LocalRuntimeManager runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.repository2 = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object authResult = repository2.installAndStart(null, false, this);
        // Only a finished value is wrapped in Result; the suspended marker is passed back bare so
        // the caller keeps waiting.
        return authResult == CoroutineSingletons.COROUTINE_SUSPENDED ? authResult : ResultBox.box(authResult);
    }
}
