/*
 * Provides composable header content in two variants chosen by kind. A TopBarState gives kind 0, a
 * HeaderEntry gives kind 1, and data holds that object, which invoke casts back according to kind.
 * Kind 0 emits a single icon button. Kind 1 emits a padded row holding an outlined icon button and
 * the entry's title, using the usual node sequence: start or reuse, push policy, locals, key hash
 * and modifier, then end(true). In both variants, content is the button's first argument, and the
 * enabled field reaches the button inverted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.adb.discovery

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.a_2
import androidx.compose.foundation.layout.c_2
import core.UnitValue
import fn.Callable0
import fn.Callable3
import format.Messages
import layout.Arrangements
import layout.Rows
import material.Buttons
import material.Palette
import material.PaletteLocals
import material.Texts
import material.TypeScale
import material.TypeScaleLocals
import model.Numbers
import node.NodeOps
import nodes.NodeHashes
import runtime.ComposeSession
import runtime.Composables
import runtime.NodeApplier
import theme.Fonts
import theme.Spacing
import ui.Alignments
import ui.ModifierMaterializer
import ui.ModifierRoot

/**
 * Header content: kind 0 is the top bar's icon button, kind 1 is a list item with an icon button
 * and a title.
 */
class HeaderSlotContent private constructor(
    @JvmField val kind: Int,
    @JvmField val content: Callable0<*>,
    @JvmField val data: Any,
    @JvmField val enabled: Boolean,
) : Callable3<Any?, Any?, Any?, Any?> {

    /**
     * Only the public constructors set kind, so kind is always 0 or 1 and the type of data always
     * matches it.
     */
    constructor(
        content: Callable0<*>,
        state: TopBarState,
        enabled: Boolean,
    ) : this(0, content, state, enabled)

    constructor(
        content: Callable0<*>,
        enabled: Boolean,
        entry: HeaderEntry,
    ) : this(1, content, entry, enabled)

    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val unit = UnitValue.INSTANCE
        // Any kind other than 0 takes the else branch, which casts data to HeaderEntry.
        when (kind) {
            0 -> {
                val composer = composerArg as ComposeSession
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipGroup()
                } else {
                    // The icon button is enabled only when state.busy is false and enabled is
                    // false. For example, busy false with enabled true gives a disabled button.
                    val buttonEnabled = !((data as TopBarState).busy || enabled)
                    val icon = HeaderSlotLambdas.iconContent
                    Buttons.iconButton(content, null, buttonEnabled, null, null, icon, composer, 196608, 26)
                }
                return unit
            }
            else -> {
                val composer = composerArg as ComposeSession
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipGroup()
                } else {
                    val rowModifier = a_2.o(
                        c_2.d(ModifierRoot.INSTANCE, 1.0f),
                        0.0f, 0.0f, 0.0f, Spacing.bottomGap, 7,
                    )
                    val centerVertically = Alignments.centerVertically
                    val start = Arrangements.startArrangement
                    // Spacing.itemGap separates the icon button from the title, and both are
                    // centered vertically.
                    val rowPolicy = Rows.rowMeasurePolicy(
                        Arrangements.spacedBy(Spacing.itemGap), centerVertically, composer, 48,
                    )
                    val rowKeyHash = composer.keyHash
                    val rowLocals = composer.currentLocals()
                    val rowModifierNode = ModifierMaterializer.materialize(composer, rowModifier)
                    val factory = NodeOps.factory
                    // With any other applier, composition stops here through invalidApplier and a
                    // thrown NullPointerException, before the row node is started.
                    if (composer.applier !is NodeApplier) {
                        Composables.invalidApplier()
                        throw NullPointerException()
                    }
                    // Emit the row node and apply its policy, locals, key hash and modifier.
                    composer.startNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.reuseNode()
                    }
                    Composables.update(NodeOps.setMeasurePolicy, composer, rowPolicy)
                    Composables.update(NodeOps.setLocals, composer, rowLocals)
                    val setKeyHash = NodeOps.setKeyHash
                    // The key hash is pushed only on insertion or when the remembered value
                    // differs.
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        NodeHashes.updateKeyHash(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    Composables.update(NodeOps.setModifier, composer, rowModifierNode)
                    val icon = HeaderItemLambdas.iconContent
                    // The outlined button is enabled exactly when enabled is false. Its icon is
                    // always HeaderItemLambdas.iconContent.
                    Buttons.outlinedIconButton(content, null, !enabled, null, null, null, icon, composer, 1572864)
                    val title = (data as HeaderEntry).title
                    // Weight validation as done for a weighted row child.
                    if (!(1.0f > 0.0)) {
                        val message = Messages.concat("invalid weight ", 1.0f, "; must be greater than zero")
                        throw IllegalArgumentException(message.toString())
                    }
                    // The weight is 1, passed through Numbers.atMost with Float.MAX_VALUE, with
                    // fill true. The title therefore takes the width left after the button and the
                    // gap.
                    val element = LayoutWeightElement(Numbers.atMost(1.0f, Float.MAX_VALUE), true)
                    val bodyStyle = (composer.consume(TypeScaleLocals.local) as TypeScale).bodyStyle
                    val family = Fonts.titleFamily
                    // The title is drawn in mutedText with Fonts.titleFamily and the type scale's
                    // bodyStyle.
                    Texts.text(
                        title, element, (composer.consume(PaletteLocals.local) as Palette).mutedText, 0L, null, null,
                        family, 0L, null, null, 0L, 2, false, 2, 0, null, bodyStyle, composer, 0, 3120, 55224,
                    )
                    // Closes the row node started above. Each startNode must be matched by
                    // end(true) before invoke returns.
                    composer.end(true)
                }
                return unit
            }
        }
    }
}
