/*
 * An AgentRuntime that also exposes a ProviderStorage through getEventFlow.
 */
package app.runtime;

import app.adb.discovery.ProviderStorage;
import agent.AgentRuntime;

public interface ServerConnectionSource extends AgentRuntime {
    ProviderStorage getEventFlow();
}
