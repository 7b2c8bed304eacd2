/*
 * Resumption object for ClaudeCodeProvider.archiveSession. While suspended, L$1 and L$2 keep a
 * provider and a StoredSession.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionCloseStateMachine extends ContinuationImpl {
    public Object L$0;
    public ClaudeCodeProvider L$1;
    public StoredSession L$2;
    public int $0;
    public final ClaudeCodeProvider $this$;

    public SessionCloseStateMachine(ClaudeCodeProvider owner, Continuation completion) {
        super(completion);
        this.$this$ = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // The owner is held in $this$, and archiveSession gets null plus this object, which was
        // flagged above as a resumption.
        return $this$.archiveSession(null, this);
    }
}
