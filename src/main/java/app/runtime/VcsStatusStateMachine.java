/*
 * Resumption object for RemoteOpenCodeRuntime.vcsStatus. The coordinator and one string are kept across
 * the suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsStatusStateMachine extends ContinuationImpl {
    public RemoteOpenCodeRuntime L$1;
    public String L$2;
    public Object L$0;
    public int $0;
    public final RemoteOpenCodeRuntime $this;

    public VcsStatusStateMachine(RemoteOpenCodeRuntime owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit marks the re-entry as a resumption, and the delivered result is stored in
        // L$0 first.
        this.$0 |= Integer.MIN_VALUE;
        return $this.vcsStatus(null, this);
    }
}
