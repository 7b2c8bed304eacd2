/*
 * Resumption object that re-enters EventSource2.connectMcpServer after a suspension. It keeps one string in
 * L$1 and the delivered result in L$0.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class McpDisconnectStateMachine extends ContinuationImpl {
    public String L$1;
    public Object L$0;
    public int $0;
    public final EventSource2 $this;

    public McpDisconnectStateMachine(EventSource2 owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // Flagging the label's sign bit marks the re-entry as a continuation, not a new call.
        this.$0 |= Integer.MIN_VALUE;
        return $this.connectMcpServer(null, this);
    }
}
