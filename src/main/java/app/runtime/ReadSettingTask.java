/*
 * Coroutine body that asks a command runner for a diff and parses the output into changed files.
 * The Integer second goes to GitUtils.buildDiffCommand. The string first and the built command go
 * to CommandRunner.readSetting on the backend's store. The text that comes back feeds
 * GitUtils.parseDiffFiles, and nothing in between suspends.
 */
package app.runtime;

import app.settings2.GitUtils;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReadSettingTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AntigravityBackend repository;
    public final String first;
    public final Integer second;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.first;
        Integer num = this.second;
        return new ReadSettingTask(this.repository, str, num, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ReadSettingTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        CommandRunner commandRunner = this.repository.store;
        // second is a boxed Integer and can be null; it is passed on as is.
        String strBuildDiffCommand = GitUtils.buildDiffCommand(this.second);
        String settingContent = CommandRunner.readSetting(commandRunner, this.first, strBuildDiffCommand);
        // A null read becomes the empty string, so parseDiffFiles is never handed null.
        return GitUtils.parseDiffFiles(settingContent == null ? "" : settingContent);
    }

    public ReadSettingTask(AntigravityBackend antigravityBackend, String str, Integer num, Continuation continuation) {
        super(2, continuation);
        this.repository = antigravityBackend;
        this.first = str;
        this.second = num;
    }
}
