/*
 * The contract every OpenCode client implements (v1, v2 and the protocol-detecting wrapper), with
 * the capability flags, the API error and the events that the clients emit.
 */
package com.dalvaro.andcode.core.api

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

interface OpenCodeApi {
    val capabilities: OpenCodeCapabilities

    fun events(): Flow<OpenCodeEvent>
    suspend fun health(): OpenCodeHealth

    suspend fun sessions(directory: String?): List<OpenCodeSession>
    suspend fun sessions(directory: String, serverId: String): List<OpenCodeSession>
    suspend fun archivedSessions(directory: String?): List<OpenCodeSession>
    suspend fun session(sessionID: String): OpenCodeSession
    suspend fun session(id: String, serverId: String): OpenCodeSession
    suspend fun createSession(title: String?, directory: String?): OpenCodeSession
    suspend fun renameSession(sessionID: String, title: String, directory: String?): OpenCodeSession
    suspend fun forkSession(sessionId: String, messageId: String?): OpenCodeSession
    suspend fun archiveSession(sessionId: String, projectId: String): OpenCodeSession
    suspend fun unarchiveSession(id: String, directory: String?): OpenCodeSession
    suspend fun deleteSession(sessionId: String, directoryHeader: String?): Boolean
    suspend fun abortSession(sessionId: String): Boolean
    suspend fun summarizeSession(sessionID: String, providerID: String, modelID: String): Boolean
    suspend fun sessionDiff(sessionID: String, messageID: String?, directory: String?): List<OpenCodeFileChange>
    suspend fun sessionTodo(sessionID: String, directory: String?): List<JsonObject>

    suspend fun messages(sessionId: String): List<OpenCodeMessage>
    suspend fun deleteMessage(sessionId: String, messageId: String)
    suspend fun promptAsync(sessionId: String, request: PromptRequest)
    suspend fun executeCommand(sessionId: String, name: String, text: String, agent: String?, model: String?, variant: String?)

    suspend fun respondPermission(sessionID: String, permissionID: String, response: String, always: Boolean): Boolean
    suspend fun pendingQuestions(serverId: String): List<QuestionRequest>
    suspend fun answerQuestion(sessionId: String, answers: List<List<String>>, formId: String): Boolean
    suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean

    suspend fun agents(): List<OpenCodeAgent>
    suspend fun commands(): List<OpenCodeCommand>
    suspend fun skills(): List<OpenCodeSkill>
    suspend fun config(): JsonObject
    suspend fun updateConfig(settings: JsonObject): OpenCodeConfig

    suspend fun providers(): ProviderCatalog
    suspend fun configProviders(): List<ConfiguredProvider>
    suspend fun providerAuthMethods(): Map<String, List<ProviderAuthMethod>>
    suspend fun authorizeProvider(providerId: String, methodIndex: Int, answers: Map<String, String>): ProviderAuthAuthorization?
    suspend fun completeProviderOAuth(providerId: String, attemptId: Int, pin: String?): Boolean
    suspend fun setProviderApiKey(providerID: String, key: String, inputs: Map<String, String>?): Boolean
    suspend fun removeProviderAuth(providerId: String): Boolean

    suspend fun mcpServers(): List<McpServer>
    suspend fun addMcpServer(server: JsonObject): McpServer
    suspend fun connectMcpServer(serverName: String): Boolean
    suspend fun disconnectMcpServer(name: String): Boolean
    suspend fun mcpAuth(name: String): McpAuthStart
    suspend fun mcpAuthCallback(name: String, code: String): McpAuthStatus
    suspend fun removeMcpAuth(name: String): Boolean

    suspend fun files(directory: String, path: String): List<OpenCodeFileNode>
    suspend fun findFiles(directory: String, query: String, directories: Boolean?, type: String?, limit: Int?): List<String>
    suspend fun fileContent(directory: String, path: String): OpenCodeFileContent
    suspend fun fileStatus(directory: String?): List<OpenCodeFileChange>
    suspend fun searchText(directory: String?, pattern: String): List<JsonObject>

    suspend fun vcsInfo(directory: String?): OpenCodeVcsInfo
    suspend fun vcsStatus(directory: String?): List<OpenCodeFileChange>
    suspend fun vcsDiff(directory: String?, mode: String, context: Int?): List<OpenCodeFileChange>

    suspend fun projects(serverId: String): List<OpenCodeProject>
    suspend fun currentProject(directoryHeader: String?): OpenCodeProject
    suspend fun pathInfo(serverId: String): OpenCodePathInfo
}

/** Which event kinds and fields a server's protocol provides. */
data class OpenCodeCapabilities(
    val rawSessionEvents: Boolean,
    val messageUpdatedEvents: Boolean,
    val messageDeletedEvents: Boolean,
    val privacyModeFields: Boolean,
)

/** A request the server answered with a non-success status. */
class OpenCodeApiException(val statusCode: Int, message: String) : IOException(message)

sealed class OpenCodeEvent {
    object ServerConnected : OpenCodeEvent()
    data class SessionCreated(val session: OpenCodeSession) : OpenCodeEvent()
    data class SessionUpdated(val session: OpenCodeSession) : OpenCodeEvent()
    data class SessionStatusChanged(val sessionId: String, val status: String) : OpenCodeEvent()
    data class SessionIdle(val sessionId: String) : OpenCodeEvent()
    data class SessionError(val sessionId: String?, val message: String?, val isAbort: Boolean = false) : OpenCodeEvent()
    data class MessageUpdated(val info: OpenCodeMessageInfo) : OpenCodeEvent()
    data class MessagePartUpdated(val part: OpenCodePart) : OpenCodeEvent()
    data class MessagePartDelta(
        val sessionId: String,
        val messageId: String,
        val partId: String,
        val field: String,
        val delta: String,
    ) : OpenCodeEvent()
    data class PermissionAsked(val request: PermissionRequest) : OpenCodeEvent()
    data class PermissionReplied(val sessionId: String, val requestId: String) : OpenCodeEvent()
    data class QuestionAsked(val request: QuestionRequest) : OpenCodeEvent()
    data class Unknown(val type: String) : OpenCodeEvent()
}

/** The session an event belongs to, when it names one. */
fun OpenCodeEvent.sessionIdOrNull(): String? = when (this) {
    is OpenCodeEvent.SessionCreated -> session.id
    is OpenCodeEvent.SessionUpdated -> session.id
    is OpenCodeEvent.SessionStatusChanged -> sessionId
    is OpenCodeEvent.SessionIdle -> sessionId
    is OpenCodeEvent.SessionError -> sessionId
    is OpenCodeEvent.MessageUpdated -> info.sessionId
    is OpenCodeEvent.MessagePartUpdated -> part.sessionId
    is OpenCodeEvent.MessagePartDelta -> sessionId
    is OpenCodeEvent.PermissionAsked -> request.sessionId
    is OpenCodeEvent.PermissionReplied -> sessionId
    is OpenCodeEvent.QuestionAsked -> request.sessionId
    OpenCodeEvent.ServerConnected, is OpenCodeEvent.Unknown -> null
}
