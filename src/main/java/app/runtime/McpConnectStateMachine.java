/*
 * Resumption object that re-enters EventSource2.disconnectMcpServer after a suspension, keeping
 * one string in L$1.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class McpConnectStateMachine extends ContinuationImpl {
    public String L$1;
    public Object L$0;
    public int $0;
    public final EventSource2 $this;

    public McpConnectStateMachine(EventSource2 owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The result delivered on resume is saved in L$0, and the label's sign bit is set before
        // re-entry.
        this.$0 |= Integer.MIN_VALUE;
        return $this.disconnectMcpServer(null, this);
    }
}
