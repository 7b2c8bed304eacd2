/*
 * Turns the MCP configuration file named by repository.store into McpServer descriptions, one per
 * configured server. It reads the file into a name-to-JsonObject map through McpConfigReader and
 * pulls a serverUrl and a command from each entry. A server is marked remote when it has a URL and
 * local otherwise. The method never suspends and returns the list directly.
 */
package app.runtime;

import com.dalvaro.andcode.core.api.McpServer;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class McpServerLoader extends SuspendLambda implements Function2<Object, Object, Object> {

    public final AntigravityBackend repository;

    public McpServerLoader(AntigravityBackend antigravityBackend, Continuation continuation) {
        super(2, continuation);
        this.repository = antigravityBackend;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new McpServerLoader(repository, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((McpServerLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        File mcpFile = repository.store.getMcpConfigFile();
        // No configuration file means no servers: an empty list is returned rather than an error.
        if (mcpFile == null) {
            return EmptyList.INSTANCE;
        }
        Map mcpConfig = McpConfigStore.INSTANCE.readServers(mcpFile);
        // Sized to the number of entries, since each entry yields exactly one server.
        ArrayList result = new ArrayList(mcpConfig.size());
        for (Map.Entry entry : (Set<Map.Entry>) mcpConfig.entrySet()) {
            String serverName = (String) entry.getKey();
            JsonObject config = (JsonObject) entry.getValue();
            String type = "local";
            String urlValue = null;
            String commandValue = null;

            JsonElement urlElement = (JsonElement) config.get("serverUrl");
            if (urlElement != null) {
                String rawUrl = JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(urlElement));
                // Only non-null, non-blank text counts; for example, a serverUrl of three spaces
                // leaves urlValue null and the entry stays local.
                if (rawUrl != null && !StringsKt.isBlank(rawUrl)) {
                    urlValue = rawUrl;
                }
            }

            JsonElement cmdElement = (JsonElement) config.get("command");
            if (cmdElement != null) {
                String rawCommand = JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(cmdElement));
                if (rawCommand != null && !StringsKt.isBlank(rawCommand)) {
                    commandValue = rawCommand;
                }
            }

            // A URL decides the type over a command, but both values are still passed on. An entry
            // with both becomes remote and keeps its command.
            if (urlValue != null) {
                type = "remote";
            }
            McpServer server = new McpServer(serverName, null, type, commandValue, urlValue, null, CollectionsKt.emptyList());
            result.add(server);
        }
        return result;
    }
}
