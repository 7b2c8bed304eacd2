/*
 * Single-argument coroutine body that asks the adb tool to attach to a device on 127.0.0.1 at the
 * stored port, through the client's commandRunner. create copies the client and port into a fresh
 * instance, and invoke starts it with Unit.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class AdbConnectTask extends SuspendLambda implements Function1<Object, Object> {
    public final AdbClient adb;
    public final int port;

    public AdbConnectTask(AdbClient adbClient, int i, Continuation continuation) {
        super(1, continuation);
        this.adb = adbClient;
        this.port = i;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new AdbConnectTask(this.adb, this.port, continuation);
    }

    @Override
    public final Object invoke(Object obj) {
        return ((AdbConnectTask) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // For port 40123 the command is "adb connect 127.0.0.1:40123", the serial that
        // WirelessAdbConnector targets too. The value 30 is passed as run's first argument (seconds),
        // and run's result is returned unchanged.
        return this.adb.commandRunner.run(30L, "adb connect 127.0.0.1:" + this.port);
    }
}
