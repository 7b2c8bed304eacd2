/*
 * An AgentRuntime that also exposes a ProviderStorage through getEventFlow.
 */
package app.runtime;

import app.adb.discovery.ProviderStorage;
import app.runtime.AgentRuntime;

public interface ServerConnectionSource extends AgentRuntime {
    ProviderStorage getEventFlow();
}
