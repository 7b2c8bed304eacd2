/*
 * Renders a list item from itemList, showing a header row with a weighted heading and a muted
 * count of itemList.entries. When showActions is true it adds an 8-unit spacer, a row of two
 * equally weighted buttons, another spacer and a last button. Each row node is emitted in the same
 * order: build the measure policy, read the key hash and locals, and materialize the modifier. It
 * then starts or reuses the node, pushes those four values, emits the children and closes the node
 * with end(true).
 */
package app.adb.discovery

import androidx.compose.foundation.layout.c_2
import com.google.crypto.tink.shaded.protobuf.q0_2
import core.UnitValue
import fn.Callable0
import fn.Callable3
import fonts.FontWeights
import layout.Arrangements
import layout.RowScopeImpl
import layout.Rows
import layout.Spacers
import material.Buttons
import material.Palette
import material.PaletteLocals
import material.Texts
import material.TypeScale
import material.TypeScaleLocals
import node.NodeOps
import nodes.NodeHashes
import runtime.ComposeSession
import runtime.Composables
import runtime.NodeApplier
import ui.Alignments
import ui.ModifierMaterializer
import ui.ModifierRoot

/**
 * List item with a heading and the number of entries; when [showActions] is set it also shows
 * two buttons side by side and a full-width button below them.
 */
class ProcessInfoItem(
    @JvmField val showActions: Boolean,
    @JvmField val title: Callable0<*>,
    @JvmField val itemList: ChatUiState,
    @JvmField val firstButton: Callable0<*>,
    @JvmField val secondButton: Callable0<*>,
) : Callable3<Any?, Any?, Any?, Any?> {

    /**
     * The title field is never drawn as text. It is passed as the action of the bottom button, and
     * the heading comes from R.string.adb_details. The scope argument is not read.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as ComposeSession
        val changed = (changedArg as Number).toInt()
        // The item is skipped, and its previous nodes are kept, only when the changed flags masked
        // with 0x11 equal 16 and the composer reports it may skip.
        if ((changed and 0x11) == 16 && composer.isSkipping()) {
            composer.skipGroup()
        } else {
            val modifierRoot = ModifierRoot.INSTANCE
            val headerModifier = c_2.d(modifierRoot, 1.0f)
            val centerVertically = Alignments.centerVertically
            val headerPolicy = Rows.rowMeasurePolicy(Arrangements.startArrangement, centerVertically, composer, 48)
            val headerKeyHash = composer.keyHash
            val headerLocals = composer.currentLocals()
            val headerModifierNode = ModifierMaterializer.materialize(composer, headerModifier)
            val factory = NodeOps.factory
            // This is tested once and reused for the button row. With any other applier,
            // invalidApplier is called and a NullPointerException is thrown before a node is
            // started.
            val hasApplier = composer.applier is NodeApplier
            if (!hasApplier) {
                Composables.invalidApplier()
                throw NullPointerException()
            }
            // Emit the header row node and apply its policy, locals, key hash and modifier.
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.reuseNode()
            }
            val setMeasurePolicy = NodeOps.setMeasurePolicy
            Composables.update(setMeasurePolicy, composer, headerPolicy)
            val setLocals = NodeOps.setLocals
            Composables.update(setLocals, composer, headerLocals)
            val setKeyHash = NodeOps.setKeyHash
            // The key hash is pushed only on insertion or when it differs from the remembered
            // value, so an unchanged hash costs no node update.
            if (composer.inserting || composer.rememberedValue() != headerKeyHash) {
                NodeHashes.updateKeyHash(headerKeyHash, composer, headerKeyHash, setKeyHash)
            }
            val setModifier = NodeOps.setModifier
            Composables.update(setModifier, composer, headerModifierNode)
            val rowScope = RowScopeImpl.INSTANCE
            val heading = q0_2.Y(R.string.adb_details, composer)
            val titleStyle = (composer.consume(TypeScaleLocals.local) as TypeScale).titleStyle
            val headingWeight = FontWeights.headingWeight
            // Weight 1 with fill lets the heading take the width left after the count text.
            Texts.text(
                heading, rowScope.weight(1.0f, true), 0L, 0L, null, headingWeight, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, titleStyle, composer, 196608, 0, 65500,
            )
            // The count is itemList.entries.size, passed as the only format argument (three
            // entries give [3]). It is drawn in the palette's mutedText color.
            Texts.text(
                q0_2.Z(R.string.adb_details_for, arrayOf<Any?>(itemList.entries.size), composer), null,
                (composer.consume(PaletteLocals.local) as Palette).mutedText, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066,
            )
            // Closing the header row here makes the spacers and buttons below siblings of the row,
            // not its children.
            composer.end(true)
            // With showActions false, only the header row is emitted. The 8-unit gap sizes both
            // spacers and the space between the two buttons.
            if (showActions) {
                val gap = 8f
                Spacers.spacer(composer, c_2.f(modifierRoot, gap))
                val buttonRowModifier = c_2.d(modifierRoot, 1.0f)
                val buttonRowPolicy = Rows.rowMeasurePolicy(Arrangements.spacedBy(gap), Alignments.top, composer, 6)
                val buttonRowKeyHash = composer.keyHash
                val buttonRowLocals = composer.currentLocals()
                val buttonRowModifierNode = ModifierMaterializer.materialize(composer, buttonRowModifier)
                if (!hasApplier) {
                    Composables.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.reuseNode()
                }
                Composables.update(setMeasurePolicy, composer, buttonRowPolicy)
                Composables.update(setLocals, composer, buttonRowLocals)
                if (composer.inserting || composer.rememberedValue() != buttonRowKeyHash) {
                    NodeHashes.updateKeyHash(buttonRowKeyHash, composer, buttonRowKeyHash, setKeyHash)
                }
                Composables.update(setModifier, composer, buttonRowModifierNode)
                // Both buttons have weight 1, so they split the width left after the gap equally.
                // A 328-wide row gives each button 160.
                val firstModifier = rowScope.weight(1.0f, true)
                val firstContent = ProcessInfoLambdas.firstButtonContent
                Buttons.button(
                    firstButton, firstModifier, false, null, null, null, null, null, null, firstContent, composer,
                    805306368, 508,
                )
                val secondModifier = rowScope.weight(1.0f, true)
                val secondContent = ProcessInfoLambdas.secondButtonContent
                Buttons.button(
                    secondButton, secondModifier, false, null, null, null, null, null, null, secondContent, composer,
                    805306368, 508,
                )
                // The button row is closed before the second spacer, so the title button is placed
                // below the pair rather than beside it.
                composer.end(true)
                Spacers.spacer(composer, c_2.f(modifierRoot, gap))
                val titleModifier = c_2.d(modifierRoot, 1.0f)
                val titleContent = ProcessInfoLambdas.titleButtonContent
                Buttons.button(
                    title, titleModifier, false, null, null, null, null, null, null, titleContent, composer,
                    805306416, 508,
                )
            }
        }
        return UnitValue.INSTANCE
    }
}
