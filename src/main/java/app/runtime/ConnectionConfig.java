/*
 * Connection settings: a fixed host list holding the IPv4 loopback and then the IPv6 loopback, and
 * a connect timeout that the constructor always sets to 300 ms.
 */
package app.runtime;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class ConnectionConfig implements ConfigSource {
    public static final List LOOPBACK_HOSTS = CollectionsKt.listOf(new String[]{"127.0.0.1", "::1"});
    public final int timeoutMillis;

    public ConnectionConfig() {
        this.timeoutMillis = 300;
    }
}
