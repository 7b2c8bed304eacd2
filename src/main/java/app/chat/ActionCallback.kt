/*
 * A two-argument callback whose kind decides how three untyped slots are used. Kind 0 reports a
 * provider and model pick and then closes, kind 1 stores provider and model ids, kind 2 creates an
 * agent with the current selection, and any other kind publishes install progress. Each branch
 * casts its slots only when invoked, so a slot of the wrong type fails then with
 * ClassCastException.
 */
@file:Suppress("UNCHECKED_CAST")

package app.chat

import agents.CreateAgentAction
import androidx.compose.runtime.MutableState
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import data.InstallProgress
import home.LocalRuntimeViewModel
import home.ModelSelection

class ActionCallback(
    val slotA: Any?,
    val slotB: Any?,
    val slotC: Any?,
    val kind: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * For kind 1 the slots are ordered model id, visibility, provider id, so the branch writes the
     * provider to slotC and the model to slotA before hiding.
     */
    constructor(
        providerIdState: MutableState<*>,
        modelIdState: MutableState<*>,
        visibleState: MutableState<*>,
    ) : this(modelIdState, visibleState, providerIdState, 1)

    /**
     * For kind 2, slotA is the create action, slotB the visibility flag and slotC the selection
     * state.
     */
    constructor(
        onCreate: CreateAgentAction,
        selectionState: MutableState<*>,
        visibleState: MutableState<*>,
    ) : this(onCreate, visibleState, selectionState, 2)

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            // Reports the pick first, then sets slotC to false and calls slotB last.
            0 -> {
                val providerId = first as String
                val modelId = second as String
                (slotA as ((String, String) -> Unit)).invoke(providerId, modelId)
                (slotC as MutableState<Boolean>).value = false
                (slotB as (() -> Unit)).invoke()
            }

            1 -> {
                val newProviderId = first as String
                val newModelId = second as String
                (slotC as MutableState<String>).value = newProviderId
                (slotA as MutableState<String>).value = newModelId
                (slotB as MutableState<Boolean>).value = false
            }

            2 -> {
                val name = first as String
                val prompt = second as String
                val value =
                    (slotC as MutableState<ModelSelection?>).value
                // With no selection, the create action receives null as the third argument instead
                // of failing.
                val selectionId =
                    value?.id
                (slotA as ((String, String, String?) -> Unit)).invoke(name, prompt, selectionId)
                (slotB as MutableState<Boolean>).value = false
            }

            else -> {
                val progress = first as Float?
                val step = second as String
                val installProgress = (slotA as LocalRuntimeViewModel).installProgress
                // Each call replaces the whole InstallProgress value with the metadata version,
                // the slotC text, the progress and the step, and the progress may be null.
                installProgress.value =
                    InstallProgress((slotB as LocalRuntimeMetadata).version, slotC as String?, progress, step)
            }
        }
    }
}
