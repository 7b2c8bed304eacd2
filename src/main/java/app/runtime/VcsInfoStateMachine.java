/*
 * Resumption object for RemoteOpenCodeRuntime.vcsInfo. The coordinator in L$1 and a string in L$2 are
 * kept across the suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsInfoStateMachine extends ContinuationImpl {
    public RemoteOpenCodeRuntime L$1;
    public String L$2;
    public Object L$0;
    public int $0;
    public final RemoteOpenCodeRuntime $this;

    public VcsInfoStateMachine(RemoteOpenCodeRuntime owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit marks this call as a resumption rather than a new vcsInfo request.
        this.$0 |= Integer.MIN_VALUE;
        return $this.vcsInfo(null, this);
    }
}
