/*
 * Suspension frame for ClaudeCodeProvider.abortSession. It holds only the label and the resumed
 * value.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AbortContinuation extends ContinuationImpl {
    public int label;
    public final ClaudeCodeProvider owner;
    public Object result;

    public AbortContinuation(ClaudeCodeProvider claudeCodeProvider, Continuation continuation) {
        super(continuation);
        this.owner = claudeCodeProvider;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit on label lets abortSession recognise a resume.
        this.label |= Integer.MIN_VALUE;
        return this.owner.abortSession(null, this);
    }
}
