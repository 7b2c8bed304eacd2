/*
 * Resumption object for RemoteOpenCodeRuntime.updateConfig. While the update is suspended, L$1 keeps the
 * coordinator and L$2 keeps the JsonObject config.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsConfigStateMachine extends ContinuationImpl {
    public RemoteOpenCodeRuntime L$1;
    public kotlinx.serialization.json.JsonObject L$2;
    public int $0;
    public Object L$0;
    public final RemoteOpenCodeRuntime $this;

    public VcsConfigStateMachine(RemoteOpenCodeRuntime owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit marks a resumption, and updateConfig receives null plus this object, whose
        // fields hold the saved state.
        this.$0 |= Integer.MIN_VALUE;
        return $this.updateConfig(null, this);
    }
}
