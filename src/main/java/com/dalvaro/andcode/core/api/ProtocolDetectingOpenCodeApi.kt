/*
 * The OpenCode client the app builds for a connection profile. On first use it asks the server
 * which protocol it speaks: a server that answers the V2 info route ("api/info" with a version) gets
 * the V2 client, one that answers anything else there gets the v1 client. A server that cannot be
 * reached decides nothing, so the next call asks again.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Every OpenCodeApi call is forwarded, arguments unchanged, to the client that api() returns, so
 * the choice between the v1 and V2 clients is made once and then shared by all methods and all
 * callers. The chosen client is cached in detected. Each call reads that field without locking,
 * and only reaches the mutex while the field is still null. Before detection, capabilities reports
 * the v1 client's capabilities, so a caller that reads it first can get different capabilities
 * later.
 */
class ProtocolDetectingOpenCodeApi(private val profile: ConnectionProfile) : OpenCodeApi {
    /**
     * Lazy, so the v1 client is only built once detection picks it or capabilities is read before
     * detection.
     */
    private val v1 by lazy { OpenCodeApiClient(profile) }
    /**
     * Always built by the first detection, because detect() probes through this client whatever
     * the answer turns out to be.
     */
    private val v2 by lazy { OpenCodeV2ApiClient(profile) }
    /**
     * Serialises detection, so concurrent first calls send a single probe; the others wait and
     * then find detected already set.
     */
    private val lock = Mutex()

    /**
     * Volatile because the unlocked fast-path reads in api() and capabilities must see a value
     * that another thread wrote under the lock.
     */
    @Volatile
    private var detected: OpenCodeApi? = null

    /** The v1 client's capabilities until the server has been asked. */
    override val capabilities: OpenCodeCapabilities get() = (detected ?: v1).capabilities

    /**
     * The client for the server's protocol, asking the server on first use. The lock is taken and
     * let go on an IO thread, so a caller waiting for it never waits for the holder's own thread.
     */
    suspend fun api(): OpenCodeApi = detected ?: withContext(Dispatchers.IO) {
        // Checked again under the lock because another caller may have finished detection while
        // this one waited. The field is assigned only when detect() returns, so an exception it
        // throws leaves detected null.
        lock.withLock { detected ?: detect().also { detected = it } }
    }

    /**
     * The answer is chosen by the exception the probe throws, and the catch order matters.
     * CancellationException is an IllegalStateException, hence a RuntimeException, so its clause
     * must stay above the RuntimeException one; otherwise a cancelled probe would cache v1 for
     * good.
     */
    private suspend fun detect(): OpenCodeApi =
        try {
            // A normal return from the V2 probe is what selects the V2 client.
            v2.healthCall()
            v2
        } catch (e: OpenCodeApiException) {
            // An OpenCodeApiException from the probe settles on v1, and that choice is cached like
            // any other result.
            v1
        } catch (e: IOException) {
            // Rethrown rather than mapped to a client, so the calling method fails with the
            // IOException and detected stays null.
            throw e
        } catch (e: CancellationException) {
            // Cancellation of the caller propagates and decides nothing.
            throw e
        } catch (e: RuntimeException) {
            // The server answered, but not with V2 info (for example the web app's HTML page).
            v1
        }

    /**
     * The flow builder defers api() until collection, so detection runs in the collector's
     * coroutine. A probe that fails with an IOException then surfaces as an error of the flow, not
     * of this call.
     */
    override fun events(): Flow<OpenCodeEvent> = flow { emitAll(api().events()) }

    /**
     * Like every delegate below, this awaits api() first. After detection that is a single field
     * read; before it, this call may suspend on the probe and throw its IOException.
     */
    override suspend fun health(): OpenCodeHealth = api().health()

    override suspend fun sessions(directory: String?): List<OpenCodeSession> = api().sessions(directory)

    override suspend fun sessions(directory: String, serverId: String): List<OpenCodeSession> = api().sessions(directory, serverId)

    override suspend fun archivedSessions(directory: String?): List<OpenCodeSession> = api().archivedSessions(directory)

    override suspend fun session(sessionID: String): OpenCodeSession = api().session(sessionID)

    override suspend fun session(id: String, serverId: String): OpenCodeSession = api().session(id, serverId)

    override suspend fun createSession(title: String?, directory: String?): OpenCodeSession = api().createSession(title, directory)

    override suspend fun renameSession(sessionID: String, title: String, directory: String?): OpenCodeSession = api().renameSession(sessionID, title, directory)

    override suspend fun forkSession(sessionId: String, messageId: String?): OpenCodeSession = api().forkSession(sessionId, messageId)

    override suspend fun archiveSession(sessionId: String, projectId: String): OpenCodeSession = api().archiveSession(sessionId, projectId)

    override suspend fun unarchiveSession(id: String, directory: String?): OpenCodeSession = api().unarchiveSession(id, directory)

    override suspend fun deleteSession(sessionId: String, directoryHeader: String?): Boolean = api().deleteSession(sessionId, directoryHeader)

    override suspend fun abortSession(sessionId: String): Boolean = api().abortSession(sessionId)

    override suspend fun summarizeSession(sessionID: String, providerID: String, modelID: String): Boolean = api().summarizeSession(sessionID, providerID, modelID)

    override suspend fun sessionDiff(sessionID: String, messageID: String?, directory: String?): List<OpenCodeFileChange> = api().sessionDiff(sessionID, messageID, directory)

    override suspend fun sessionTodo(sessionID: String, directory: String?): List<JsonObject> = api().sessionTodo(sessionID, directory)

    override suspend fun messages(sessionId: String): List<OpenCodeMessage> = api().messages(sessionId)

    /**
     * No return type is declared here or on the next two delegates, so each takes the type of the
     * chosen client's method.
     */
    override suspend fun deleteMessage(sessionId: String, messageId: String) = api().deleteMessage(sessionId, messageId)

    override suspend fun promptAsync(sessionId: String, request: PromptRequest) = api().promptAsync(sessionId, request)

    override suspend fun executeCommand(sessionId: String, name: String, text: String, agent: String?, model: String?, variant: String?) = api().executeCommand(sessionId, name, text, agent, model, variant)

    override suspend fun respondPermission(sessionID: String, permissionID: String, response: String, always: Boolean): Boolean = api().respondPermission(sessionID, permissionID, response, always)

    /**
     * Results are passed through untouched; this class keeps no per-server or per-session state of
     * its own.
     */
    override suspend fun pendingQuestions(serverId: String): List<QuestionRequest> = api().pendingQuestions(serverId)

    override suspend fun answerQuestion(sessionId: String, answers: List<List<String>>, formId: String): Boolean = api().answerQuestion(sessionId, answers, formId)

    override suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean = api().rejectQuestion(sessionId, requestId)

    override suspend fun agents(): List<OpenCodeAgent> = api().agents()

    override suspend fun commands(): List<OpenCodeCommand> = api().commands()

    override suspend fun skills(): List<OpenCodeSkill> = api().skills()

    override suspend fun config(): JsonObject = api().config()

    override suspend fun updateConfig(settings: JsonObject): OpenCodeConfig = api().updateConfig(settings)

    override suspend fun providers(): ProviderCatalog = api().providers()

    override suspend fun configProviders(): List<ConfiguredProvider> = api().configProviders()

    override suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>> = api().providerAuthMethods()

    /**
     * A null authorization from the chosen client reaches the caller as null.
     */
    override suspend fun authorizeProvider(providerId: String, methodIndex: Int, answers: Map<String, String>): ProviderAuthAuthorization? = api().authorizeProvider(providerId, methodIndex, answers)

    override suspend fun completeProviderOAuth(providerId: String, attemptId: Int, pin: String?): Boolean = api().completeProviderOAuth(providerId, attemptId, pin)

    override suspend fun setProviderApiKey(providerID: String, key: String, inputs: Map<String, String>?): Boolean = api().setProviderApiKey(providerID, key, inputs)

    override suspend fun removeProviderAuth(providerId: String): Boolean = api().removeProviderAuth(providerId)

    override suspend fun mcpServers(): List<McpServer> = api().mcpServers()

    override suspend fun addMcpServer(server: JsonObject): McpServer = api().addMcpServer(server)

    override suspend fun connectMcpServer(serverName: String): Boolean = api().connectMcpServer(serverName)

    override suspend fun disconnectMcpServer(name: String): Boolean = api().disconnectMcpServer(name)

    override suspend fun mcpAuth(name: String): McpAuthStart = api().mcpAuth(name)

    override suspend fun mcpAuthCallback(name: String, code: String): McpAuthStatus = api().mcpAuthCallback(name, code)

    override suspend fun removeMcpAuth(name: String): Boolean = api().removeMcpAuth(name)

    override suspend fun files(directory: String, path: String): List<OpenCodeFileNode> = api().files(directory, path)

    override suspend fun findFiles(directory: String, query: String, directories: Boolean?, type: String?, limit: Int?): List<String> = api().findFiles(directory, query, directories, type, limit)

    override suspend fun fileContent(directory: String, path: String): OpenCodeFileContent = api().fileContent(directory, path)

    override suspend fun fileStatus(directory: String?): List<OpenCodeFileChange> = api().fileStatus(directory)

    override suspend fun searchText(directory: String?, pattern: String): List<JsonObject> = api().searchText(directory, pattern)

    override suspend fun vcsInfo(directory: String?): OpenCodeVcsInfo = api().vcsInfo(directory)

    override suspend fun vcsStatus(directory: String?): List<OpenCodeFileChange> = api().vcsStatus(directory)

    override suspend fun vcsDiff(directory: String?, mode: String, context: Int?): List<OpenCodeFileChange> = api().vcsDiff(directory, mode, context)

    override suspend fun projects(serverId: String): List<OpenCodeProject> = api().projects(serverId)

    override suspend fun currentProject(directoryHeader: String?): OpenCodeProject = api().currentProject(directoryHeader)

    /**
     * Every method up to here ends in the same client, so one profile never mixes v1 and V2
     * requests once detection has succeeded.
     */
    override suspend fun pathInfo(serverId: String): OpenCodePathInfo = api().pathInfo(serverId)
}
