/*
 * Suspension frame for AntigravityBackend.sessionForKey. The backend field is a separate slot kept across
 * suspension, distinct from the fixed owner that sessionForKey is called on.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LookupContinuation extends ContinuationImpl {
    public AntigravityBackend backend;
    public int label;
    public final AntigravityBackend owner;
    public Object result;

    public LookupContinuation(AntigravityBackend antigravityBackend, Continuation continuation) {
        super(continuation);
        this.owner = antigravityBackend;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label tells sessionForKey that this frame is a resume.
        this.label |= Integer.MIN_VALUE;
        return this.owner.sessionForKey(null, this);
    }
}
