/*
 * Suspension frame for RuntimeEnvironment.loadMetadata. The fields state, name, progress, source
 * and metadata carry that method's working values across each suspension point. On resume the
 * frame calls loadMetadata again with itself.
 */
package app.runtime;

import app.progress.Progress;
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MetadataContinuation extends ContinuationImpl {
    public Object state;
    public String name;
    public Progress progress;
    public MetadataSource source;
    public LocalRuntimeMetadata metadata;
    public int label;
    public Object result;
    public final RuntimeEnvironment runtime;

    public MetadataContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.runtime = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object objLoadMetadata = this.runtime.loadMetadata(this);
        // If loadMetadata finishes without suspending, the value is boxed in a Result. The
        // suspended marker is returned bare so the resumer keeps waiting.
        return objLoadMetadata == CoroutineSingletons.COROUTINE_SUSPENDED ? objLoadMetadata : new Result(objLoadMetadata);
    }
}
