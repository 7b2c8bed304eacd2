/*
 * Resume point for ProjectContext.health. It records the resume value, sets the top bit of state,
 * and re-enters health on provider2, returning its answer without wrapping.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HealthContinuation extends ContinuationImpl {
    public final ProjectContext provider2;
    public Object result;
    public int state;
    public ProjectContext provider;

    public HealthContinuation(ProjectContext projectContext, Continuation continuation) {
        super(continuation);
        this.provider2 = projectContext;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return provider2.health(this);
    }
}
