/*
 * Reads CLI output lines until the model list is known and stable. The first successful reply
 * becomes the baseline and starts a coroutine that sends repeated list_models requests. Later
 * replies are compared with that baseline: a changed list, enough identical replies or an error
 * ends the wait. The loop keeps the baseline and reply count in shared fields, so one instance
 * serves one wait.
 */
package app.runtime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Asks the CLI for its model list with repeated `list_models` requests and classifies the replies
 * until the list settles or the line source ends.
 */
internal class ModelListClient(private val json: Json) {
    /** The model list from the first successful `list_models` reply; `null` until then. */
    var models: List<String>? = null
    /** Number of successful replies received after the first one. */
    private var unchangedCount = 0
    /**
     * Sets both the number of requests sent and the number of successful replies after the first
     * that settles an unchanged list.
     */
    private val maxUnchanged = 6
    private val initialDelayMs = 500L
    private val finalDelayMs = 2000L

    /**
     * Sends up to [maxUnchanged] `list_models` requests, waiting between them, then waits once more and
     * calls [onSettled]. A failing send stops the requests; a failing [onSettled] is ignored.
     */
    suspend fun sendListRequests(
        send: (String) -> Unit,
        onSettled: () -> Unit,
    ) {
        // With these values, sends go out at about 0.5, 1.0, … 3.0 seconds, and onSettled runs at
        // about 5 seconds.
        delay(initialDelayMs)
        try {
            for (iteration in 1..maxUnchanged) {
                send("{\"type\":\"control_request\",\"request_id\":\"list-$iteration\",\"request\":{\"subtype\":\"list_models\"}}")
                // No wait after the last request, so the final pause is finalDelayMs alone.
                if (iteration != maxUnchanged) delay(initialDelayMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed send ends the requests; settlement still follows.
        }
        delay(finalDelayMs)
        try {
            onSettled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from the settlement callback are ignored.
        }
    }

    /**
     * Which branch runs depends on whether a baseline list exists yet, so the first reply and
     * later ones are parsed and handled differently.
     */
    fun classifyResponse(line: String): ListPollResult =
        models?.let { baseline ->
            when (val state = ListModelsRequests.parse(line, json) { it.startsWith("list-") }) {
                ListModelsResponseMarker -> ListPollContinue
                is ListModelsSuccess -> {
                    // Every success counts, changed or not. Example: with baseline [a, b],
                    // identical replies one to five continue and the sixth settles on [a, b].
                    unchangedCount++
                    when {
                        // A different list settles on the new one.
                        state.models != baseline -> PollUnchanged(models = state.models)
                        unchangedCount < maxUnchanged -> ListPollContinue
                        // Enough identical replies: settle on the known list.
                        else -> PollUnchanged(models = baseline)
                    }
                }
                // An error reply settles on the known list and keeps the error as a note.
                is ListModelsError -> PollUnchanged(
                    note = "list_models: ${state.message}",
                    models = baseline,
                )
            }
        } ?: when (val state = ListModelsRequests.parse(line, json) { it == "init-1" }) {
            ListModelsResponseMarker -> ListPollContinue
            // The first list is remembered and starts the request cycle.
            is ListModelsSuccess -> AnsweredResult(state.models).also { models = it.models }
            is ListModelsError -> PollDone(state.message)
        }

    /**
     * Reads lines from [nextLine] until the model list settles or the source ends. The first list
     * launches [sendListRequests] in [scope]; that job is cancelled when this returns.
     */
    fun awaitModelList(
        scope: CoroutineScope,
        nextLine: () -> String?,
        send: (String) -> Unit,
        onSettled: () -> Unit,
    ): PollState {
        // Only one cycle is ever launched, because AnsweredResult arises only while models is still
        // null.
        var cycle: Job? = null
        try {
            while (true) {
                // The end of input still returns the baseline if one arrived; otherwise it reports
                // an empty end.
                val line = nextLine()
                    ?: return models?.let { ModelList("ended before list_models settled", it) }
                        ?: PollEndedEmpty
                when (val result = classifyResponse(line)) {
                    ListPollContinue -> Unit // keep waiting
                    is AnsweredResult -> cycle = scope.launch { sendListRequests(send, onSettled) }
                    is PollUnchanged -> return ModelList(result.note, result.models)
                    is PollDone -> return PollFailed(result.message)
                }
            }
        } finally {
            // Any return cancels the request cycle, so onSettled runs only if the loop is still
            // reading when the cycle's delays finish.
            cycle?.cancel()
        }
    }
}
