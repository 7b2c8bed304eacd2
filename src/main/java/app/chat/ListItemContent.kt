/*
 * Renders one lazy-list row, choosing by kind between a provider model card and an entry row. The
 * Any? parameters are read differently for each kind and cast unchecked, so callers must pass
 * matching types or a ClassCastException follows.
 */
package app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.entries.EntryRow
import app.entries.entryTitle
import app.runtime.ListEntry
import com.dalvaro.andcode.core.api.OpenCodeModel
import com.dalvaro.andcode.core.api.OpenCodeProvider

class ListItemContent(
    private val kind: Int,
    private val models: List<Any?>,
    private val selectedId: String,
    private val onSelect: Any?,
    private val onEdit: Any?,
    private val onDelete: Any?,
    private val onRename: Any?,
) {

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // For kind 0, onSelect is the selected model id, onEdit is a set of "providerId/modelId"
        // keys, and onDelete and onRename are the select and toggle callbacks. For any other kind,
        // onSelect opens an entry, onEdit and onDelete hold the edit target and its visibility
        // flag, and onRename holds the delete target.
        when (kind) {
            0 -> {
                val item = models[index] as ProviderModel
                val model = item.model
                val provider = item.provider
                // Both ids must match, so a model with the same id under another provider is not
                // marked selected.
                val isSelected =
                    provider.id == selectedId && model.id == onSelect as String
                val isExpanded = (onEdit as Set<*>)
                    .contains("${provider.id}/${model.id}")
                val selectModel = onDelete as (OpenCodeProvider, OpenCodeModel) -> Unit
                val toggleModel = onRename as (OpenCodeProvider, OpenCodeModel) -> Unit
                ModelCardRow(
                    model = model,
                    isSelected = isSelected,
                    isExpanded = isExpanded,
                    onClick = { selectModel(item.provider, item.model) },
                    onMoreClick = { toggleModel(item.provider, item.model) },
                )
            }

            else -> {
                val item = models[index] as ListEntry
                val displayName = entryTitle(item)
                val isSelected = item.id == selectedId
                val openEntry = onSelect as (ListEntry) -> Unit
                // remember keeps the same lambda across recompositions until the entry or its
                // handler changes.
                val onClick = remember(openEntry, item) { { openEntry(item) } }
                // The casts run once per item inside remember. Clicking edit stores the entry
                // first and only then sets the flag to true.
                val onEditClick = remember(item) {
                    val editTarget = onEdit as MutableState<ListEntry?>
                    val editVisible = onDelete as MutableState<Boolean>
                    {
                        editTarget.value = item
                        editVisible.value = true
                    }
                }
                val onDeleteClick = remember(item) {
                    val deleteTarget = onRename as MutableState<ListEntry?>
                    { deleteTarget.value = item }
                }
                EntryRow(
                    displayName = displayName,
                    isSelected = isSelected,
                    onClick = onClick,
                    isLocked = item.locked,
                    onEditClick = if (item.locked) null else onEditClick,
                    onDeleteClick = if (!item.locked) onDeleteClick else null,
                )
                HorizontalDivider()
            }
        }
    }
}
