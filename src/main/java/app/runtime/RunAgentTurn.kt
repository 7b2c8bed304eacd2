/*
 * Runs one agent turn for a chat session. It launches the agy command inside a proot Linux guest,
 * streams its JSON output lines into ChatEventHandler, and then stores the updated session record.
 * A per-session lock from service.locks makes turns of the same chat run one at a time. The global
 * ProcessRunner.launchLock spaces out process starts across all sessions. Any failure becomes a
 * SessionError event followed by SessionIdle, so a failed turn still ends with an idle event.
 */
package app.runtime

import app.common.promptWith
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeMessageInfo
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeTime
import com.dalvaro.andcode.core.api.PromptAttachment
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RunAgentTurn(
    private val service: CommandRunner,
    private val directory: String,
    private val sessionId: String,
    private val conversationId: String?,
    private val prompt: String,
    private val attachments: List<PromptAttachment>,
    private val providerId: String,
    private val modelId: String,
    private val config: AgentConfig,
) : suspend (CoroutineScope) -> Result<Any> {
    /**
     * onFailure only runs side effects, so the returned Result still carries the original
     * exception to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Any> = runCatching { runTurn() }.onFailure { throwable ->
        service.events.tryEmit(OpenCodeEvent.SessionError(sessionId, throwable.message))
        service.events.tryEmit(OpenCodeEvent.SessionIdle(sessionId))
    }

    private fun runTurn(): Any {
        // The environment check comes first, so a missing Linux environment is reported before a
        // missing Antigravity install.
        val environment = service.profileProvider() ?: error("Linux environment is not installed")
        require(service.isInstalled()) { "Antigravity is not installed" }
        val root = service.rootDir
        val workspaceDir = File(root, "workspace").apply { mkdirs() }
        // The turn runs in the chat's guest directory, which is created on the device first.
        val workspace = directory.also {
            GuestWorkspace.prepare(environment, it)
        }
        val newLock = ReentrantLock()
        // putIfAbsent returns the existing lock when another turn already registered one, and null
        // otherwise, so every turn of one session shares a single lock.
        val lock = service.locks.putIfAbsent(sessionId, newLock) ?: newLock
        // The check sits before the try, so a 30-minute timeout throws without calling unlock on a
        // lock this thread does not hold.
        check(lock.tryLock(30, TimeUnit.MINUTES)) { "Antigravity is busy with this chat" }
        try {
            // This value is the stored conversation id, falling back to the one the caller knows. It
            // is passed after --conversation, so a later turn continues the same conversation.
            val model = service.records[sessionId]?.conversationId ?: conversationId
            // A session with no record counts as turn 0.
            val promptText = promptWith(root, sessionId, service.records[sessionId]?.turnCount ?: 0L, prompt, attachments)
            val command = buildList {
                add("--output-format")
                add("stream-json")
                if (model != null) {
                    add("--conversation")
                    add(model)
                }
                addAll(ModelFlags.of(providerId, modelId))
                addAll(config.extraArgs)
                add("--print")
                // The prompt stays last, right after --print.
                add(promptText)
            }
            val stderr = File(root, "logs/agy-stderr.log").apply { parentFile?.mkdirs() }
            // Process launches are serialized across all sessions.
            val launchLock = ProcessRunner.launchLock
            // The wait is 60 seconds. On timeout the branch yields null and the elvis below throws
            // the "busy" error.
            val process = if (launchLock.tryLock(60_000, TimeUnit.MILLISECONDS)) {
                try {
                    ProcessBuilder(ProotCommands.buildCommand(environment, workspaceDir.absolutePath, listOf(CommandRunner.AGY_PATH) + command, workspace))
                        .directory(root)
                        .redirectError(ProcessBuilder.Redirect.appendTo(stderr))
                        .apply {
                            environment().putAll(
                                ProotCommands.environment(
                                    environment,
                                    File(root, "proot-tmp").apply { mkdirs() },
                                    "/root",
                                ) + service.proxyEnvironment(),
                            )
                        }
                        .start()
                        .also {
                            // The process is registered under the session id before the launch
                            // lock is released.
                            service.processes[sessionId] = it
                            // Sleeping while still holding launchLock means the next launch from
                            // any session starts at least 2.5 seconds after this one.
                            Thread.sleep(2_500)
                        }
                } finally {
                    launchLock.unlock()
                }
            } else {
                null
            } ?: error("Antigravity is busy and the turn could not be scheduled")
            val dispatcher = MessageBuilder(sessionId, service.json)
            return streamTurn(process, dispatcher, service.records[sessionId])
        } finally {
            lock.unlock()
        }
    }

    private fun streamTurn(
        process: Process,
        dispatcher: MessageBuilder,
        state: SessionRecord?,
    ): Any = try {
        val session = state ?: SessionRecord(sessionId, null, directory)
        val now = System.currentTimeMillis()
        // For example, session "s1" on turn 2 at time 1000 gives "s1-user-2-1000", with parts
        // "s1-user-2-1000-text" and "s1-user-2-1000-file-0".
        val userId = "$sessionId-user-${session.turnCount}-$now"
        val userMessage = OpenCodeMessage(
            info = OpenCodeMessageInfo(
                id = userId,
                sessionId = sessionId,
                role = "user",
                time = OpenCodeTime(now, now, now),
            ),
            parts = buildList {
                add(OpenCodePart(id = "$userId-text", sessionId = sessionId, messageId = userId, type = "text", text = prompt))
                attachments.forEachIndexed { index, attachment ->
                    add(
                        OpenCodePart(
                            id = "$userId-file-$index",
                            sessionId = sessionId,
                            messageId = userId,
                            type = "file",
                            filename = attachment.filename,
                            mime = attachment.mime,
                            url = attachment.url,
                        ),
                    )
                }
            },
        )
        // The user message is stored and published before any agent output is read, so it is
        // stored ahead of the reply.
        service.emitMessage(sessionId, userMessage, providerId)
        val result = Ref.ObjectRef<String?>()
        val receivedResult = Ref.BooleanRef()
        val errorText = Ref.ObjectRef<String?>()
        val finalText = Ref.ObjectRef<String?>()
        // Reading continues until the process closes stdout. ChatEventHandler fills in the four
        // refs as lines arrive.
        BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).forEachLine(
            ChatEventHandler(
                dispatcher,
                service,
                receivedResult,
                errorText,
                finalText,
                result,
                sessionId,
                providerId,
            ),
        )
        process.waitFor()
        // abort takes the session id out of activeSessions.ids, so the turn was aborted when the id
        // is no longer there to remove.
        val aborted = !service.activeSessions.ids.remove(sessionId)
        // When no result arrived, the earlier conversation id is kept, and turnCount still
        // advances by one.
        val resultText = result.element ?: session.conversationId
        service.records[sessionId] = session.copy(
            conversationId = resultText,
            turnCount = session.turnCount + 1,
            updatedAt = System.currentTimeMillis(),
        )
        service.saveSessions()
        // When a result arrived, the turn ends by launching ProjectSyncJob. Otherwise the last
        // dispatched message is emitted and an idle event is sent.
        if (receivedResult.element) {
            service.scope.launch(block = ProjectSyncJob(service))
        } else {
            dispatcher.build()?.let { service.emitMessage(sessionId, it, providerId) }
            if (aborted) {
                service.events.tryEmit(OpenCodeEvent.SessionIdle(sessionId))
            } else {
                // A non-zero exit throws here, and invoke then turns it into SessionError and
                // SessionIdle.
                require(process.exitValue() == 0) { "agy exited with ${process.exitValue()}" }
                service.events.tryEmit(OpenCodeEvent.SessionIdle(sessionId))
            }
        }
        finalText.element.orEmpty()
    } finally {
        // The two-argument remove clears the entry only if it still maps to this process, so a
        // newer process under the same id is left alone.
        if (service.processes.remove(sessionId, process) && process.isAlive) {
            runCatching { CommandRunner.destroyProcess(process) }
        }
    }
}
