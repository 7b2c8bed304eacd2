/*
 * Suspension frame for EventSource2.updateConfig. It keeps the JsonObject config across suspension
 * and re-enters updateConfig with itself on resume.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.serialization.json.JsonObject;

public final class UpdateConfigContinuation extends ContinuationImpl {
    public JsonObject config;
    public int label;
    public final EventSource2 owner;
    public Object result;

    public UpdateConfigContinuation(EventSource2 eventSource2, Continuation continuation) {
        super(continuation);
        this.owner = eventSource2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label marks this frame as resumed, so updateConfig continues where it
        // stopped.
        this.label |= Integer.MIN_VALUE;
        return this.owner.updateConfig(null, this);
    }
}
