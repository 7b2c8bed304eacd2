/*
 * Resume point for AntigravityBackend.loadModel. It records the resume value, sets the top bit of
 * state, and re-enters loadModel on repository2 with two null arguments and itself as
 * continuation.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ModelLoadContinuation
        extends ContinuationImpl {

    public Object result;
    public final AntigravityBackend repository2;
    public int state;
    public AntigravityBackend repository;
    public String name;

    public ModelLoadContinuation(AntigravityBackend repository2, Continuation continuation) {
        super(continuation);
        this.repository2 = repository2;
    }

    @Override
    public Object invokeSuspend(Object object) {
        this.result = object;
        this.state |= Integer.MIN_VALUE;
        return this.repository2.loadModel(null, null, this);
    }
}
