/*
 * Resumption object for RemoteOpenCodeRuntime.vcsDiff. While the call is suspended it keeps the
 * coordinator, two strings and a nullable Integer in L$1 to L$4.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsDiffStateMachine extends ContinuationImpl {
    public RemoteOpenCodeRuntime L$1;
    public String L$2;
    public String L$3;
    public Integer L$4;
    public Object L$0;
    public int $0;
    public final RemoteOpenCodeRuntime $this;

    public VcsDiffStateMachine(RemoteOpenCodeRuntime owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit marks the re-entry, and vcsDiff is called with null arguments while this
        // object carries the saved state.
        this.$0 |= Integer.MIN_VALUE;
        return $this.vcsDiff(null, null, null, this);
    }
}
