/*
 * Resumption object for CommandRunner.uploadPart. Across a suspension it keeps the runner, two
 * strings, two OpenCodePart values and four longs, J$0 to J$3.
 */
package app.runtime;

import com.dalvaro.andcode.core.api.OpenCodePart;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PartCodeUploader extends ContinuationImpl {
    public Object L$0;
    public CommandRunner L$1;
    public String L$2;
    public OpenCodePart L$3;
    public String L$4;
    public OpenCodePart L$5;
    public long J$0;
    public long J$1;
    public long J$2;
    public long J$3;
    public int $0;
    public final CommandRunner $this;

    public PartCodeUploader(CommandRunner owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // uploadPart is static, so the runner is passed first. The other three parameters go in as
        // null and this object supplies the saved state.
        return CommandRunner.uploadPart($this, null, null, null, this);
    }
}
