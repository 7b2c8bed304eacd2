/*
 * Resumption object for ClaudeCodeProvider.importExternalSessions. It holds that method's suspended
 * state and re-enters the method when the awaited work completes.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionKStateMachine extends ContinuationImpl {
    public Object L$1;
    public int $0;
    public final ClaudeCodeProvider $this;
    public Object L$0;

    public SessionKStateMachine(ClaudeCodeProvider owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // Setting the sign bit marks this call as a resumption rather than a fresh entry, and
        // leaves the saved step in the lower bits.
        this.$0 |= Integer.MIN_VALUE;
        return $this.importExternalSessions(null, this);
    }
}
