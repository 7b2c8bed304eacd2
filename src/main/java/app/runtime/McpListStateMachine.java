/*
 * Resumption object for CodexInstaller.mcpServers. Unlike a bare re-entry, it wraps a finished
 * value in kotlin.Result before returning it.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class McpListStateMachine extends ContinuationImpl {
    public Object L$0;
    public int $0;
    public final CodexInstaller $this;

    public McpListStateMachine(CodexInstaller owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        Object mcpResult = $this.mcpServers(this);
        // If mcpServers suspends again, the suspension marker is passed up unchanged; only a
        // completed value is boxed into Result.
        if (mcpResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return mcpResult;
        }
        return ResultBox.box(mcpResult);
    }
}
