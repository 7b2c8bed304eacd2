/*
 * Resumption object for ClaudeCodeProvider.createSession. While the creation is suspended, L$1 and
 * L$2 keep a provider and a StoredSession.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionCreateStateMachine extends ContinuationImpl {
    public Object L$0;
    public ClaudeCodeProvider L$1;
    public StoredSession L$2;
    public int $0;
    public final ClaudeCodeProvider $this;

    public SessionCreateStateMachine(ClaudeCodeProvider owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // createSession is re-entered with nulls and this object, whose flagged label and fields
        // carry the state.
        return $this.createSession(null, null, this);
    }
}
