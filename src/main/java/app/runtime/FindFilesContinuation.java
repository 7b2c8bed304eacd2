/*
 * Resume point for ProjectContext.findFiles. It records the resume value, sets the top bit of
 * state, and re-enters findFiles on provider2 with five null arguments. Its answer is returned
 * without wrapping.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FindFilesContinuation extends ContinuationImpl {
    public String name;
    public String path;
    public Boolean recursive;
    public final ProjectContext provider2;
    public Integer limit;
    public Object result;
    public ProjectContext provider;
    public String pattern;
    public int state;

    public FindFilesContinuation(ProjectContext projectContext, Continuation continuation) {
        super(continuation);
        this.provider2 = projectContext;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return provider2.findFiles(null, null, null, null, null, this);
    }
}
