/*
 * Checks whether anything on this machine listens on a given TCP port by opening a plain socket to
 * each loopback address in turn. It runs as a coroutine body with a CoroutineScope receiver.
 * create copies the config and port into a fresh instance, and invoke starts that instance with
 * Unit. Nothing here suspends, so the connect calls block the thread the coroutine runs on.
 */
package app.runtime;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.io.CloseableKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PortConnectProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ConnectionConfig config;
    public final int port;

    public PortConnectProbe(ConnectionConfig config, int i, Continuation continuation) {
        super(2, continuation);
        this.config = config;
        this.port = i;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PortConnectProbe(this.config, this.port, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PortConnectProbe) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    // Returns true as soon as one loopback host accepts a connection on the port.
    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        boolean z4 = false;
        List list = ConnectionConfig.LOOPBACK_HOSTS;
        List list2 = ConnectionConfig.LOOPBACK_HOSTS;
        int i = this.port;
        // Only an empty host list skips the loop and yields false. LOOPBACK_HOSTS holds two
        // entries, so both can be tried in list order.
        if (!(list2 instanceof Collection) || !list2.isEmpty()) {
            Iterator it = list2.iterator();
            while (it.hasNext()) {
                String host = (String) it.next();
                ConnectionConfig connectionConfig = this.config;
                try {
                    Socket socket = new Socket();
                    try {
                        // Each attempt is capped at timeoutMillis. With the default 300 ms and two
                        // hosts, a port closed on both costs about 600 ms.
                        socket.connect(new InetSocketAddress(host, i), connectionConfig.timeoutMillis);
                    } catch (Throwable th) {
                        // Any failure hands the socket and the error to closeFinally
                        // before rethrowing. The outer catch then swallows an IOException and
                        // moves to the next host, while any other throwable escapes the probe.
                        CloseableKt.closeFinally(socket, th);
                        throw th;
                    }
                    // A completed handshake is enough, so the socket is given up at once and no
                    // data is sent.
                    CloseableKt.closeFinally(socket, null);
                    z4 = true;
                    break;
                } catch (IOException unused) {
                }
            }
        }
        return Boolean.valueOf(z4);
    }
}
