/*
 * Resumption object for CodexInstaller.mcpServers. It saves the incoming result, flags the label,
 * and re-enters mcpServers with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class McpStatusStateMachine extends ContinuationImpl {
    /**
     * Holds an installer reference across the suspension, next to the owner kept in $this.
     */
    public CodexInstaller L$1;
    public Object L$0;
    public int $0;
    public final CodexInstaller $this;

    public McpStatusStateMachine(CodexInstaller owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        return $this.mcpServers(this);
    }
}
