/*
 * Resumption object for SessionRepository.loadSession, with one string saved in L$1 across the
 * suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RemoteSessionStateMachine extends ContinuationImpl {
    public String L$1;
    public Object L$0;
    public int $0;
    public final SessionRepository $this;

    public RemoteSessionStateMachine(SessionRepository owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // The string and long parameters go in as null and 0L, so loadSession gets its state from
        // this object, which was flagged as a resumption just above.
        return $this.loadSession(null, 0L, this);
    }
}
