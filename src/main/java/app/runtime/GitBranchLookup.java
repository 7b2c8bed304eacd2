/*
 * Coroutine body that lists the files in a git diff for path. It builds the command from port,
 * runs it through the owner's CodexInstaller shell runner, and parses the output into the result.
 */
package app.runtime;

import app.settings2.GitUtils;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class GitBranchLookup extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Integer port;
    public final String path;
    public final ProjectContext owner;

    public GitBranchLookup(ProjectContext owner, String path, Integer port, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.path = path;
        this.port = port;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new GitBranchLookup(owner, path, port, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Makes the copy and runs its body at once with Unit as the first result.
        return ((GitBranchLookup) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CodexInstaller local = owner.server;
        String cmd = GitUtils.buildDiffCommand(port);
        String output = CodexInstaller.runShell(local, path, cmd);
        // A null from runShell becomes an empty string, so parseDiffFiles always receives text.
        if (output == null) output = "";
        return GitUtils.parseDiffFiles(output);
    }
}
