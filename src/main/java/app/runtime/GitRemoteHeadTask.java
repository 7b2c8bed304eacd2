/*
 * Coroutine body that reads the current branch and origin's default branch of the repository at
 * path with one git command, then parses the output through GitUtils.parseVcsInfo.
 */
package app.runtime;

import app.settings2.GitUtils;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class GitRemoteHeadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProjectContext owner;
    public final String path;

    public GitRemoteHeadTask(ProjectContext owner, String path, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new GitRemoteHeadTask(owner, path, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((GitRemoteHeadTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CodexInstaller owner2 = owner.server;
        // rev-parse prints the current branch and symbolic-ref prints origin's HEAD ref. When that
        // ref is unset, echo prints an empty line, so the whole command does not fail; for
        // example, the output is main followed by refs/remotes/origin/main.
        String output = CodexInstaller.runShell(owner2, path, ("git rev-parse --abbrev-ref HEAD && { git symbolic-ref --quiet refs/remotes/origin/HEAD || echo; }"));
        // A null output fails with an IllegalStateException naming the path.
        if (output == null) throw new IllegalStateException((path + " is not a git repository").toString());
        return GitUtils.parseVcsInfo(output);
    }
}
