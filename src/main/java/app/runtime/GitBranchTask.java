/*
 * Reads the current branch and the remote default branch of directory through one shell command,
 * then parses the text with GitUtils.parseVcsInfo.
 */
package app.runtime;

import kotlinx.coroutines.CoroutineScope;
import app.settings2.GitUtils;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

public final class GitBranchTask extends SuspendLambda implements Function2<Object, Object, Object> {

    public final ClaudeCodeProvider executor;

    public final String directory;

    public GitBranchTask(ClaudeCodeProvider claudeCodeProvider, String str, Continuation continuation) {
        super(2, continuation);
        this.executor = claudeCodeProvider;
        this.directory = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new GitBranchTask(executor, directory, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((GitBranchTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        SessionRepository questionStore = executor.host;
        // The second part runs only if the first succeeds. When origin/HEAD is unset, echo prints
        // an empty line, so the output still has a second line; for example, main followed by
        // refs/remotes/origin/main.
        String output = questionStore.runCommand(60, directory,
                "git rev-parse --abbrev-ref HEAD && { git symbolic-ref --quiet refs/remotes/origin/HEAD || echo; }");
        // Null output is treated as not a git repository and fails the coroutine with an exception
        // that names directory.
        if (output == null) {
            throw new IllegalStateException((directory + " is not a git repository").toString());
        }
        return GitUtils.parseVcsInfo(output);
    }
}
