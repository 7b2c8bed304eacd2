/*
 * Provides the composable body for one process-details section, chosen by kind and drawn from
 * info. Kind 0 shows a general heading with two formatted metrics. Kind 1 shows a files row with
 * the path, an address-space label, the ABI and, when stats exist, PID, memory and runtime rows.
 * Any other kind shows a links heading with one row per LinkEntry. Rows and columns are emitted in
 * a fixed order: policy, key hash and locals, then the materialized modifier, then start or reuse
 * the node, push the values, emit the children and end(true). Conditional lookups sit in
 * startGroup/end(false) pairs with fixed keys, so each branch keeps its own group across
 * recompositions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.adb.discovery

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.a_2
import androidx.compose.foundation.layout.c_2
import com.google.crypto.tink.shaded.protobuf.q0_2
import common.Formatters
import common.InfoRows
import common.PathViews
import core.UnitValue
import fn.Callable2
import fonts.FontWeights
import format.Messages
import icons.AppIcons
import layout.Arrangements
import layout.Columns
import layout.Rows
import layout.Spacers
import material.IconViews
import material.Palette
import material.PaletteLocals
import material.Texts
import material.TypeScale
import material.TypeScaleLocals
import model.LinkEntry
import model.Numbers
import model.ProcessInfo
import node.NodeOps
import nodes.NodeHashes
import paths.DirectPath
import runtime.ComposeSession
import runtime.Composables
import runtime.NodeApplier
import strings.StringChecks
import ui.Alignments
import ui.ModifierMaterializer
import ui.ModifierRoot

/**
 * One section of the process details: [kind] 0 shows two formatted values, 1 shows the path,
 * ABI and process stats, any other value shows the list of links.
 */
class ProcessDetailsContent(
    @JvmField val info: ProcessInfo,
    @JvmField val kind: Int,
) : Callable2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = composerArg as ComposeSession
                // Each branch skips only when the changed flags masked with 3 equal 2 and the
                // composer may skip. Otherwise the whole section is emitted again.
                if (((changedArg as Number).toInt() and 3) == 2 && composer.isSkipping()) {
                    composer.skipGroup()
                } else {
                    val heading = q0_2.Y(R.string.process_details_section_general, composer)
                    val titleStyle = (composer.consume(TypeScaleLocals.local) as TypeScale).titleStyle
                    Texts.text(
                        heading, null, 0L, 0L, null, FontWeights.headingWeight, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, titleStyle, composer, 196608, 0, 65502,
                    )
                    Spacers.spacer(composer, c_2.f(ModifierRoot.INSTANCE, 10f))
                    val firstLabel = q0_2.Y(R.string.process_details_label_pid, composer)
                    val details = info
                    // firstMetric appears under the pid label and secondMetric under the user
                    // label. Both go through Formatters.formatLong.
                    InfoRows.labeledValue(firstLabel, Formatters.formatLong(details.firstMetric), composer, 0)
                    InfoRows.labeledValue(
                        q0_2.Y(R.string.process_details_label_user, composer),
                        Formatters.formatLong(details.secondMetric),
                        composer,
                        0,
                    )
                }
                return UnitValue.INSTANCE
            }
            1 -> {
                val composer = composerArg as ComposeSession
                if (((changedArg as Number).toInt() and 3) == 2 && composer.isSkipping()) {
                    composer.skipGroup()
                } else {
                    val modifierRoot = ModifierRoot.INSTANCE
                    val rowModifier = c_2.d(modifierRoot, 1.0f)
                    val centerVertically = Alignments.centerVertically
                    // The heading and the path line share this row under betweenArrangement and
                    // are centered vertically.
                    val rowPolicy = Rows.rowMeasurePolicy(
                        Arrangements.betweenArrangement, centerVertically, composer, 54,
                    )
                    val rowKeyHash = composer.keyHash
                    val rowLocals = composer.currentLocals()
                    val rowModifierNode = ModifierMaterializer.materialize(composer, rowModifier)
                    val factory = NodeOps.factory
                    // With any other applier, invalidApplier is called and a NullPointerException
                    // is thrown before the row node is started.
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
                    // The key hash is pushed only on insertion or when it differs from the
                    // remembered value.
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        NodeHashes.updateKeyHash(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    Composables.update(NodeOps.setModifier, composer, rowModifierNode)
                    val heading = q0_2.Y(R.string.process_details_section_files, composer)
                    val typeScaleLocal = TypeScaleLocals.local
                    val titleStyle = (composer.consume(typeScaleLocal) as TypeScale).titleStyle
                    Texts.text(
                        heading, null, 0L, 0L, null, FontWeights.headingWeight, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, titleStyle, composer, 196608, 0, 65502,
                    )
                    val details = info
                    // The path line receives the described path and a flag that is true only when
                    // info.path is a DirectPath.
                    PathViews.pathLine(
                        Formatters.describePath(details.path, composer),
                        details.path is DirectPath,
                        null,
                        composer,
                        0,
                    )
                    // Closing the files row here places the address-space label, ABI and stats
                    // below it as siblings.
                    composer.end(true)
                    // The same 10-unit gap is used above and below the address-space label.
                    val gap = 10f
                    Spacers.spacer(composer, c_2.f(modifierRoot, gap))
                    val sectionLabel = q0_2.Y(R.string.address_space, composer)
                    val smallStyle = (composer.consume(typeScaleLocal) as TypeScale).smallStyle
                    Texts.text(
                        sectionLabel, null, (composer.consume(PaletteLocals.local) as Palette).mutedText, 0L, null,
                        null, null, 0L, null, null, 0L, 0, false, 0, 0, null, smallStyle, composer, 0, 0, 65530,
                    )
                    Spacers.spacer(composer, c_2.f(modifierRoot, gap))
                    val abi = details.abi
                    // When StringChecks.isBlankText reports the ABI as blank, an em dash is shown
                    // in its place.
                    InfoRows.labeledValue("ABI", if (StringChecks.isBlankText(abi)) "\u2014" else abi, composer, 6)
                    val stats = details.stats
                    // With null stats, no PID, memory or runtime rows are emitted. The section
                    // ends after the ABI row.
                    if (stats != null) {
                        val pid = stats.pid
                        val pidText = pid?.toString()
                        // The unknown-string lookup runs only when pidText is null. Wrapping it in
                        // its own group keeps the positions of the following calls the same
                        // whether or not it runs.
                        composer.startGroup(-1829697098)
                        val pidValue = pidText ?: q0_2.Y(R.string.unknown, composer)
                        composer.end(false)
                        InfoRows.labeledValue("PID", pidValue, composer, 6)
                        val memoryLabel = q0_2.Y(R.string.process_details_label_memory, composer)
                        val usage = stats.usage
                        // usage is widened with toLong before formatting. A null usage falls back
                        // to R.string.unknown inside its own group, like the PID.
                        val usageText = if (usage != null) Formatters.formatLong(usage.toLong()) else null
                        composer.startGroup(-1829691798)
                        val usageValue = usageText ?: q0_2.Y(R.string.unknown, composer)
                        composer.end(false)
                        InfoRows.labeledValue(memoryLabel, usageValue, composer, 0)
                        val runtimeLabel = q0_2.Y(R.string.process_details_label_runtime, composer)
                        composer.startGroup(173648757)
                        // Runtime is kept in milliseconds; show it as h/m, m/s or s.
                        val seconds = Numbers.orDefault(stats.runtimeMillis, 0L) / 1000L
                        val hours = seconds / 3600L
                        // These are the minutes within the current hour and the seconds within the
                        // current minute. For 3725 seconds, hours is 1, minutes is 2 and remainder
                        // is 5.
                        val minutes = seconds % 3600L / 60L
                        val remainder = seconds % 60L
                        val runtimeText: String
                        // The hour branch wins whenever hours is positive, and it shows only hours
                        // and minutes, so 3725 seconds gives (1, 2) and drops the 5 seconds. 125
                        // seconds takes the minute branch with (2, 5). 42 seconds takes the
                        // seconds branch with (42). A missing runtime shows 0 seconds.
                        if (hours > 0L) {
                            // Each format has its own group key, so a change of format between
                            // recompositions replaces that group rather than reusing the wrong
                            // one.
                            composer.startGroup(1047955379)
                            runtimeText = q0_2.Z(
                                R.string.process_details_runtime_hm,
                                arrayOf<Any?>(hours, minutes),
                                composer,
                            )
                            composer.end(false)
                        } else if (minutes > 0L) {
                            composer.startGroup(1047958167)
                            runtimeText = q0_2.Z(
                                R.string.process_details_runtime_ms,
                                arrayOf<Any?>(minutes, remainder),
                                composer,
                            )
                            composer.end(false)
                        } else {
                            composer.startGroup(1047960838)
                            runtimeText = q0_2.Z(R.string.process_details_runtime_s, arrayOf<Any?>(remainder), composer)
                            composer.end(false)
                        }
                        // Closes group 173648757, which wraps the whole runtime choice, after the
                        // inner branch group has been closed.
                        composer.end(false)
                        InfoRows.labeledValue(runtimeLabel, runtimeText, composer, 0)
                    }
                }
                return UnitValue.INSTANCE
            }
            else -> {
                val composer = composerArg as ComposeSession
                if (((changedArg as Number).toInt() and 3) == 2 && composer.isSkipping()) {
                    composer.skipGroup()
                } else {
                    val heading = q0_2.Y(R.string.link_list, composer)
                    val titleStyle = (composer.consume(TypeScaleLocals.local) as TypeScale).titleStyle
                    Texts.text(
                        heading, null, 0L, 0L, null, FontWeights.headingWeight, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, titleStyle, composer, 196608, 0, 65502,
                    )
                    val modifierRoot = ModifierRoot.INSTANCE
                    Spacers.spacer(composer, c_2.f(modifierRoot, 8f))
                    @Suppress("UNCHECKED_CAST")
                    for (link in info.links as List<LinkEntry>) {
                        val rowModifier = a_2.m(c_2.d(modifierRoot, 1.0f), 0.0f, 6f, 1)
                        val top = Alignments.top
                        // The icon and the text column are 10 units apart and aligned to the top,
                        // so multi-line details do not re-center the icon.
                        val rowPolicy = Rows.rowMeasurePolicy(Arrangements.spacedBy(10f), top, composer, 54)
                        val rowKeyHash = composer.keyHash
                        val rowLocals = composer.currentLocals()
                        val rowModifierNode = ModifierMaterializer.materialize(composer, rowModifier)
                        val factory = NodeOps.factory
                        // Computed once per link row and reused for the nested column check.
                        val hasApplier = composer.applier is NodeApplier
                        if (!hasApplier) {
                            Composables.invalidApplier()
                            throw NullPointerException()
                        }
                        // Emit the link row node and apply its policy, locals, key hash and modifier.
                        composer.startNode()
                        if (composer.inserting) {
                            composer.createNode(factory)
                        } else {
                            composer.reuseNode()
                        }
                        val setMeasurePolicy = NodeOps.setMeasurePolicy
                        Composables.update(setMeasurePolicy, composer, rowPolicy)
                        val setLocals = NodeOps.setLocals
                        Composables.update(setLocals, composer, rowLocals)
                        val setKeyHash = NodeOps.setKeyHash
                        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                            NodeHashes.updateKeyHash(rowKeyHash, composer, rowKeyHash, setKeyHash)
                        }
                        val setModifier = NodeOps.setModifier
                        Composables.update(setModifier, composer, rowModifierNode)
                        // Active links get AppIcons.checkIcon(). Every link uses the same
                        // R.string.clickable description.
                        val icon = if (link.active) AppIcons.checkIcon() else q0_2.J()
                        val description = q0_2.Y(R.string.clickable, composer)
                        val tint: Long
                        // The tint comes from accent or inactive. Each choice reads the palette
                        // inside its own group key.
                        if (link.active) {
                            composer.startGroup(1688994859)
                            tint = (composer.consume(PaletteLocals.local) as Palette).accent
                        } else {
                            composer.startGroup(1688996105)
                            tint = (composer.consume(PaletteLocals.local) as Palette).inactive
                        }
                        composer.end(false)
                        IconViews.icon(icon, description, null, tint, composer, 0, 4)
                        // Weight validation as done for a weighted row child.
                        if (!(1.0f > 0.0)) {
                            val message = Messages.concat("invalid weight ", 1.0f, "; must be greater than zero")
                            throw IllegalArgumentException(message.toString())
                        }
                        // The column's only modifier is this weight element, with weight 1 and
                        // fill true, so the text takes the row width left after the icon and the
                        // gap.
                        val element = LayoutWeightElement(Numbers.atMost(1.0f, Float.MAX_VALUE), true)
                        // Name and detail stack from the top with start alignment.
                        val columnPolicy = Columns.columnMeasurePolicy(
                            Arrangements.topArrangement, Alignments.start, composer, 0,
                        )
                        val columnKeyHash = composer.keyHash
                        val columnLocals = composer.currentLocals()
                        val columnModifierNode = ModifierMaterializer.materialize(composer, element)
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
                        Composables.update(setMeasurePolicy, composer, columnPolicy)
                        Composables.update(setLocals, composer, columnLocals)
                        if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                            NodeHashes.updateKeyHash(columnKeyHash, composer, columnKeyHash, setKeyHash)
                        }
                        Composables.update(setModifier, composer, columnModifierNode)
                        val bodyWeight = FontWeights.bodyWeight
                        // The name uses bodyWeight. The detail below uses the smallStyle scale in
                        // mutedText.
                        Texts.text(
                            link.name, null, 0L, 0L, null, bodyWeight, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 196608, 0, 131038,
                        )
                        val smallStyle = (composer.consume(TypeScaleLocals.local) as TypeScale).smallStyle
                        val mutedText = (composer.consume(PaletteLocals.local) as Palette).mutedText
                        Texts.text(
                            link.detail, null, mutedText, 0L, null, null, null, 0L, null, null, 0L, 0, false, 3, 0,
                            null, smallStyle, composer, 0, 3072, 57338,
                        )
                        // The first end closes the text column and the second closes the link row.
                        // This order mirrors the two startNode calls, with the column nested
                        // inside the row.
                        composer.end(true)
                        composer.end(true)
                    }
                }
                return UnitValue.INSTANCE
            }
        }
    }
}
