/*
 * Renders one of twenty-one pieces of UI from a single two-argument function object. The
 * constructor stores two untyped payloads and an integer variant, and invoke switches on that
 * variant to decide how to cast the payloads and what to emit. Every branch takes the S.q_2
 * composer as its first argument and an integer flag value as its second, and tests the flags' low
 * two bits before emitting anything. Variants 12 to 14 and 17 to 19 hand off to private render
 * methods; the rest are written inline. Three branches build a vector image once and keep it in a
 * field owned elsewhere, so every instance and every call shares it.
 */
package app.ui.chat

import B.u0_2
import J.b0_2
import P.C0_2
import P.E0_2
import P.F2_2
import P.O6
import P.P6
import P.R2_2
import P.R3_2
import P.d4
import P.g6
import S.U0_2
import S.W0_2
import S.Y_2
import S.d0_2
import S.j0_2
import T2.o0_2
import androidx.compose.foundation.layout.LayoutWeightElement
import app.opencode.actions.X_2
import com.google.crypto.tink.shaded.protobuf.q0_2
import com.dalvaro.andcode.core.api.OpenCodeVcsInfo
import com.dalvaro.andcode.core.api.selectablePrimaryAgents
import com.dalvaro.andcode.data.connection.ConnectionProfile
import app.chat.B4_2
import app.chat.R4_2
import app.chat.x1_2
import app.settings2.l0_2
import app.settings2.n0_2
import app.settings2.w0_2
import app.settings2.z2_2
import app.adb.discovery.c2_2
import app.adb.discovery.r1_2
import app.runtime.A8
import app.runtime.nc
import app.runtime.oc
import app.runtime.p4
import app.runtime.w8
import t.D0_2
import y.c0_2
import y.g0_2
import y.h0_2

/**
 * Composable content lambda; [variant] selects which piece of UI is emitted.
 */
class ComposableContent(
    @JvmField val primary: Any?,
    @JvmField val variant: Int,
    @JvmField val secondary: Any?
) : (Any?, Any?) -> Any? {

    /**
     * Convenience form for the scrolled-text case. It stores the scroll state as primary and the
     * text as secondary under variant 20. No numbered branch of invoke matches 20, so it falls
     * through to the else branch, which casts primary to D0_2 and secondary to String. Passing the
     * arguments to the primary constructor in the other order would make those casts throw.
     */
    constructor(text: String, scrollState: D0_2) : this(scrollState, 20, text)

    /**
     * Emits two text inputs inside one column node, both backed by Y_2<String> states: primary
     * feeds the first and secondary the second. Each input's change callback is an A_2 built
     * around its own state, with selector 18 or 19. The callback is kept in the composer slot and
     * reused until f reports that its state changed. The column opened here is closed by the
     * single q(true) at the end of the else branch.
     */
    private fun renderTextFields(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        // This skip check is shared by every branch. U() is called and nothing is emitted only
        // when the flags' low two bits equal 2 and E() returns true. Any other value emits: with
        // flags 3 the bits are 3, and with 0 they are 0. With flags 6 the bits are 2, so the skip
        // path depends on E().
        if (((o1 as Number).toInt() and 3) == 2 && composer.E()) {
            composer.U()
        } else {
            val defaultArrangement = y.m_2.a
            val arrangement = y.m_2.g(x3.f_2.d)
            val modifier = e0.n_2.b
            val columnPolicy = y.u_2.a(arrangement, e0.b_2.t, composer, 0)
            // This node setup sequence recurs throughout the class. The P property and m() are
            // read before the node is opened, and S.d_2.N() runs when composer.a is not an S.e_2.
            // e0() then starts the node, with l(nodeFactory) while O is true and n0() otherwise.
            // The c0 updates follow in a fixed order: measure policy, then locals, then modifier.
            // Between the locals and the modifier, the hash update through r.c_2.i runs only when
            // O is true or P() no longer equals the value read from P before opening.
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, modifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            // This starts as null, so the second input gets no supporting content unless the
            // length check below replaces it.
            var supportingText: a0.b_2? = null
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(D0.j.f, composer, columnPolicy)
            S.d_2.c0(D0.j.e, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            S.d_2.c0(D0.j.d, composer, materialized)
            // The generic cast is unchecked at run time. Only the following `value as String`
            // verifies the contents, so a state holding another type fails on that line rather
            // than here.
            val titleState = primary as Y_2<String>
            val title = titleState.value as String
            val titleModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            // The group keyed here stays open until the q(false) after the callback. Inside it,
            // P() yields the stored callback. A new A_2 is built and stored with k0 only when f
            // reports that titleState changed or the slot holds S.m_2.a, so later passes keep the
            // same callback object.
            composer.a0(1622922112)
            val titleChanged = composer.f(titleState)
            var titleCallback = composer.P()
            val empty = S.m_2.a
            if (titleChanged || titleCallback == empty) {
                titleCallback = app.chat.ui.A_2(titleState, 18)
                composer.k0(titleCallback)
            }
            val onTitleChange = titleCallback as (Any?) -> Unit
            composer.q(false)
            // The first input receives the title, its cached callback, a full-width modifier and
            // app.settings2.I_2.k. It passes true in the slot where the second input passes false.
            R3_2.b(title, onTitleChange, titleModifier, false, false, null, app.settings2.I_2.k, null, null, null, null, null, null, false, null, null,
                    null, true, 0, 0, null, null, null, composer, 1573248, 12582912, 0, 8257464)
            val bodyState = secondary as Y_2<String>
            val body = bodyState.value as String
            // Worked case: a body of 7,199 characters leaves supportingText null, and one of 7,200
            // or more builds it from an i3.p_2 over bodyState. The group is entered on every pass
            // whether or not the content is built, so the group sequence stays the same either
            // way.
            composer.a0(1622947012)
            // A counter is shown once the text gets long.
            if ((bodyState.value as String).length >= 7200) {
                supportingText = a0.g_2.b(-1580043939, i3.p_2(bodyState, 12), composer)
            }
            composer.q(false)
            val bodyModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            // The body callback uses the same pattern as the title callback but with selector 19
            // and its own group key. Each input therefore keeps its own cached instance.
            composer.a0(1622932504)
            val bodyChanged = composer.f(bodyState)
            var bodyCallback = composer.P()
            if (bodyChanged || bodyCallback == empty) {
                bodyCallback = app.chat.ui.A_2(bodyState, 19)
                composer.k0(bodyCallback)
            }
            val onBodyChange = bodyCallback as (Any?) -> Unit
            composer.q(false)
            // The second input alone receives supportingText, which is null below the threshold.
            // It also takes the values 8 and 4 where the first passes 0 and 0.
            R3_2.b(body, onBodyChange, bodyModifier, false, false, null, app.settings2.I_2.l, null, null, null, null, null, supportingText, false, null, null,
                    null, false, 8, 4, null, null, null, composer, 1573248, 905969664, 0, 7598008)
            // This closes the column opened by e0() above. Throughout this class, each node opened
            // by e0() is matched by exactly one q(true), and each a0 group by one q(false).
            composer.q(true)
        }
        return Unit
    }

    /**
     * Renders a usage summary. primary is an m3.x_2 holding the token counts and an optional cost,
     * and secondary is an m3.i_2 holding the per-session counts. A header row shows a caption text
     * and the formatted total, followed by an end-aligned column that holds the cost only when one
     * exists. R2_2.h then draws between that row and a details row of four label and value cells.
     * The header row and its inner column are both closed by the two q(true) calls after the cost
     * group, and the details row is closed at the very end.
     */
    private fun renderUsageStats(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        if (((o1 as Number).toInt() and 3) == 2 && composer.E()) {
            composer.U()
        } else {
            val title = q0_2.Y(2131756589, composer)
            val titleStyle = R2_2.v(composer).n
            g6.b(title, null, R2_2.t(composer).s, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer, 0, 0,
                    65530)
            val centerVertically = e0.b_2.s
            val modifier = e0.n_2.b
            val start = y.m_2.a
            // The header row is centred on e0.b_2.s and starts at y.m_2.a. That start value is
            // reused later for the details row.
            val rowPolicy: h0_2 = g0_2.b(start, centerVertically, composer, 48)
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, modifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val measurePolicyUpdate = D0.j.f
            S.d_2.c0(measurePolicyUpdate, composer, rowPolicy)
            val localsUpdate = D0.j.e
            S.d_2.c0(localsUpdate, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            val modifierUpdate = D0.j.d
            S.d_2.c0(modifierUpdate, composer, materialized)
            val rowScope = y.j0_2.a
            // The total comes from stats.a() and is formatted by nc.A. Its semantics callback
            // o0_2(15, stats) is rebuilt only when f reports that stats changed.
            val stats = primary as m3.x_2
            val totalText = nc.A(stats.a())
            val totalStyle = R2_2.v(composer).c
            val bold = R0.z_2.n
            composer.a0(-713075051)
            val statsChanged = composer.f(stats)
            var semanticsCallback = composer.P()
            if (statsChanged || semanticsCallback == S.m_2.a) {
                semanticsCallback = o0_2(15, stats)
                composer.k0(semanticsCallback)
            }
            val semantics = semanticsCallback as (Any?) -> Unit
            composer.q(false)
            g6.b(totalText, K0.m_2.b(modifier, false, semantics), 0L, 0L, null, bold, null, 0L, null, null, 0L, 0, false, 0, 0, null, totalStyle, composer,
                    196608, 0, 65500)
            y.e_2.b(composer, rowScope.a(1.0f, true))
            val end = e0.b_2.v
            // This inner column is end-aligned with e0.b_2.v. It reuses nodeFactory and the
            // applier check from the header row because it is opened inside the same call.
            val columnPolicy = y.u_2.a(y.m_2.c, end, composer, 48)
            val columnKeyHash = composer.P
            val columnLocals: j0_2 = composer.m()
            val columnMaterialized = e0.a_2.d(composer, modifier)
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(measurePolicyUpdate, composer, columnPolicy)
            S.d_2.c0(localsUpdate, composer, columnLocals)
            if (composer.O || composer.P() != columnKeyHash) {
                r.c_2.i(columnKeyHash, composer, columnKeyHash, keyHashUpdate)
            }
            S.d_2.c0(modifierUpdate, composer, columnMaterialized)
            // The cost group is entered on every pass, even when stats.f is null, so the group
            // sequence does not depend on the cost. The label and the amount are emitted only for
            // a non-null cost. That cost is converted to Double before nc.B formats it.
            composer.a0(-362646802)
            val cost = stats.f
            if (cost != null) {
                val doubleValue = cost.toDouble()
                val costLabel = q0_2.Y(2131756563, composer)
                val costLabelStyle = R2_2.v(composer).n
                g6.b(costLabel, null, R2_2.t(composer).s, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, costLabelStyle, composer, 0,
                        0, 65530)
                val costText = nc.B(doubleValue)
                val costStyle = R2_2.v(composer).f
                g6.b(costText, null, R2_2.t(composer).a, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, costStyle, composer, 0,
                        0, 65530)
            }
            // These calls close, in order, the cost group, the end column and the header row.
            // Dropping any of them would nest the following nodes inside the header instead of
            // after it.
            composer.q(false)
            composer.q(true)
            composer.q(true)
            R2_2.h(androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, x3.f_2.d, 1), 0.0f, l0.t_2.b(R2_2.t(composer).B, 0.6f),
                    composer, 0, 2)
            // The details row spans the full width and is aligned by e0.b_2.q. It is a sibling of
            // the header row and is closed by the final q(true).
            val detailsModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val detailsPolicy: h0_2 = g0_2.b(start, e0.b_2.q, composer, 0)
            val detailsKeyHash = composer.P
            val detailsLocals: j0_2 = composer.m()
            val detailsMaterialized = e0.a_2.d(composer, detailsModifier)
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(measurePolicyUpdate, composer, detailsPolicy)
            S.d_2.c0(localsUpdate, composer, detailsLocals)
            if (composer.O || composer.P() != detailsKeyHash) {
                r.c_2.i(detailsKeyHash, composer, detailsKeyHash, keyHashUpdate)
            }
            S.d_2.c0(modifierUpdate, composer, detailsMaterialized)
            val messagesLabel = q0_2.Y(2131756581, composer)
            val session = secondary as m3.i_2
            // Every cell is built with the same rowScope.a(1.0f, true) modifier. The first two
            // values are session.f and stats.g, both turned into text with toString().
            m3.v_2.i(messagesLabel, session.f.toString(), rowScope.a(1.0f, true), null, composer, 0, 8)
            m3.v_2.i(q0_2.Y(2131756584, composer), stats.g.toString(), rowScope.a(1.0f, true), null, composer, 0, 8)
            val averageLabel = q0_2.Y(2131756582, composer)
            // The average divides session.a.a() by session.i using integer arithmetic. It shows 0
            // when the count is zero or negative, so the division never runs on a zero divisor.
            // For example, 1,001 and 4 give 250, while a count of 0 gives 0.
            val messageCount = session.i
            m3.v_2.i(averageLabel, nc.A(if (messageCount <= 0) 0L else session.a.a() / messageCount), rowScope.a(1.0f, true), null, composer, 0, 8)
            val cacheLabel = q0_2.Y(2131756580, composer)
            // The cache ratio is the cached count over the sum of the input, cached and written
            // counts. For example, 600, 300 and 100 sum to 1,000 for a ratio of 0.3, so 30.0 goes
            // to O3.a_2.z and a percent sign is appended. When all three counts are zero, the
            // ratio is null and a dash character is shown instead, which avoids dividing zero by
            // zero.
            val input = stats.a
            val cached = stats.d
            val written = stats.e
            val total = input + cached + written
            val ratio: Double? = if (total == 0L) {
                null
            } else {
                cached.toDouble() / total
            }
            val ratioText = ratio?.let { "${O3.a_2.z(it * 100)}%" } ?: "\u2013"
            val cellModifier = rowScope.a(1.0f, true)
            composer.a0(-713025089)
            // The hint recomputes the same sum and ratio test. It is non-null exactly when the
            // total is zero, so the extra q0_2.Y text only ever appears next to the dash.
            val hintTotal = input + cached + written
            val hint = if ((if (hintTotal == 0L) null else cached.toDouble() / hintTotal) == null) q0_2.Y(2131756583, composer) else null
            composer.q(false)
            m3.v_2.i(cacheLabel, ratioText, cellModifier, hint, composer, 0, 0)
            // This closes the details row, the last node this method opened.
            composer.q(true)
        }
        return Unit
    }

    /**
     * Draws a stacked bar followed by a legend for the m3.f_2 parts listed in primary, each of
     * which reads its token count from the m3.x_2 in secondary. The first loop places one segment
     * per part inside a single bar node, and that node is closed before the second loop begins.
     * The second loop then opens and closes one legend row per part, containing a box, the part's
     * label, its count and its percentage. Both loops take the fill from m3.v_2.p(part, composer),
     * so a segment and its legend box always get the same value.
     */
    private fun renderTokenBreakdown(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        // This is the shared skip check written in inverted form. Emission runs unless the low two
        // bits are 2 and E() is true, and in that case the else branch calls U().
        if (((o1 as Number).toInt() and 3) != 2 || !composer.E()) {
            g6.b(q0_2.Y(2131756586, composer), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    (composer.k(P6.a) as O6).i, composer, 0, 0, 65534)
            val modifier = e0.n_2.b
            // The bar modifier chain starts from the full-width modifier. It then applies the
            // x3.f_2.d value, the value 12 and the shape E.e_2.a(6), and the result is
            // materialized for the bar node.
            val barModifier = v0.c_2.h(androidx.compose.foundation.layout.c_2.f(androidx.compose.foundation.layout.a_2.m(androidx.compose.foundation.layout.c_2.d(modifier,
                    1.0f), 0.0f, x3.f_2.d, 1), 12f), E.e_2.a(6))
            val barPolicy: h0_2 = g0_2.b(y.m_2.a, e0.b_2.q, composer, 0)
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, barModifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(D0.j.f, composer, barPolicy)
            S.d_2.c0(D0.j.e, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            S.d_2.c0(D0.j.d, composer, materialized)
            val rowScope = y.j0_2.a
            composer.a0(1299466916)
            val parts = primary as List<*>
            val rectangle = l0.J_2.a
            val stats = secondary as m3.x_2
            // One segment per part, sized by its share of the tokens.
            for (element in parts) {
                // The weight comes from part.a(stats) converted to Float. For example, parts of
                // 300 and 100 tokens give weights of 300 and 100, so the first segment gets three
                // times the width of the second.
                val part = element as m3.f_2
                y.q_2.a(androidx.compose.foundation.a_2.a(rowScope.a(part.a(stats).toFloat(), true)
                        .j(androidx.compose.foundation.layout.c_2.b), m3.v_2.p(part, composer), rectangle), composer, 0)
            }
            // q(false) closes the keyed group around the segments, and q(true) closes the bar
            // node. The legend rows that follow are therefore siblings of the bar, not children of
            // it.
            composer.q(false)
            composer.q(true)
            for (element in parts) {
                val part = element as m3.f_2
                // The count is read once per row and used for both the count text and the
                // percentage, so the two always describe the same value.
                val tokens = part.a(stats)
                val centerVertically = e0.b_2.r
                val rowModifier = androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 3f, 1)
                val rowPolicy: h0_2 = g0_2.b(y.m_2.a, centerVertically, composer, 48)
                val rowKeyHash = composer.P
                val rowLocals: j0_2 = composer.m()
                val rowMaterialized = e0.a_2.d(composer, rowModifier)
                val rowNodeFactory = D0.j.b
                if (!hasApplier) {
                    S.d_2.N()
                }
                composer.e0()
                if (composer.O) {
                    composer.l(rowNodeFactory)
                } else {
                    composer.n0()
                }
                S.d_2.c0(D0.j.f, composer, rowPolicy)
                S.d_2.c0(D0.j.e, composer, rowLocals)
                val rowKeyHashUpdate = D0.j.g
                if (composer.O || composer.P() != rowKeyHash) {
                    r.c_2.i(rowKeyHash, composer, rowKeyHash, rowKeyHashUpdate)
                }
                S.d_2.c0(D0.j.d, composer, rowMaterialized)
                // The box at the start of each row gets the same fill as its bar segment, drawn
                // with the l0.J_2.a shape used for the segments.
                y.q_2.a(androidx.compose.foundation.a_2.a(v0.c_2.h(androidx.compose.foundation.layout.c_2.n(modifier, 10f),
                        E.e_2.a), m3.v_2.p(part, composer), rectangle), composer, 0)
                val label = q0_2.Y(part.h, composer)
                val typography: W0_2 = P6.a
                val labelStyle = (composer.k(typography) as O6).k
                val labelModifier = rowScope.a(1.0f, true)
                val spacing = x3.f_2.c
                // The label text is looked up from part.h. It takes the row's weight-1 modifier
                // plus a leading x3.f_2.c value, so labels take up whatever width the count and
                // percentage leave.
                g6.b(label, androidx.compose.foundation.layout.a_2.o(labelModifier, spacing, 0.0f, 0.0f, 0.0f, 14), 0L, 0L, null, null,
                        null, 0L, null, null, 0L, 0, false, 0, 0, null, labelStyle, composer, 0, 0, 65532)
                val tokensText = nc.A(tokens)
                val tokensStyle = (composer.k(typography) as O6).k
                g6.b(tokensText, null, 0L, 0L, null, null, x3.d_2.a, 0L, null, null, 0L, 0, false, 0, 0, null, tokensStyle, composer, 0, 0,
                        65470)
                // The percentage is the token count times 100.0, as a Double, divided by the total
                // from stats.a(), then formatted by O3.a_2.z with a percent sign. For example, 250
                // tokens out of 1,000 give 25.0.
                val percentText = "${O3.a_2.z(tokens * 100.0 / stats.a())}%"
                val percentStyle = (composer.k(typography) as O6).o
                val percentColor = (composer.k(E0_2.a) as C0_2).s
                g6.b(percentText, androidx.compose.foundation.layout.a_2.o(androidx.compose.foundation.layout.c_2.r(modifier, 44f), spacing,
                        0.0f, 0.0f, 0.0f, 14), percentColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, percentStyle,
                        composer, 0, 0, 65528)
                // This closes the legend row opened at the top of this iteration. Each part
                // therefore adds exactly one row node.
                composer.q(true)
            }
        } else {
            composer.U()
        }
        return Unit
    }

    /**
     * Shows a row with a cached image and a weighted column. The column holds a bold title, a
     * clickable branch line and a line built from the size of source.h. primary must be an r1_2,
     * and secondary must be a Y_2, which the click callback receives.
     */
    private fun renderSourceRow(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        if (((o1 as Number).toInt() and 3) == 2 && composer.E()) {
            composer.U()
        } else {
            val modifier = e0.n_2.b
            val rowModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val centerVertically = e0.b_2.r
            // The row spaces its children by 12 and centres them with e0.b_2.r. The image, which
            // is drawn with C0_2.a, and the column are its two children.
            val rowPolicy: h0_2 = g0_2.b(y.m_2.g(12f), centerVertically, composer, 54)
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, rowModifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            var branchText: String? = null
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val measurePolicyUpdate = D0.j.f
            S.d_2.c0(measurePolicyUpdate, composer, rowPolicy)
            val localsUpdate = D0.j.e
            S.d_2.c0(localsUpdate, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            val modifierUpdate = D0.j.d
            S.d_2.c0(modifierUpdate, composer, materialized)
            // The image is built only while P4.c_2.j_2 is null, then stored there, so every later
            // call from any instance reuses the same object. The path commands are added to the
            // builder together with the fill, and b() produces the stored result.
            var icon = P4.c_2.j_2
            if (icon == null) {
                val builder = r0.e_2("Filled.Source", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                val fillType = r0.G_2.a
                val fill = l0.P_2(l0.t_2.b)
                val path = U0_2(1)
                path.h(20.0f, 6.0f)
                path.e(-8.0f)
                path.g(-2.0f, -2.0f)
                path.d(4.0f)
                path.b(2.9f, 4.0f, 2.01f, 4.9f, 2.01f, 6.0f)
                path.f(2.0f, 18.0f)
                path.c(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                path.e(16.0f)
                path.c(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                path.k(8.0f)
                path.b(22.0f, 6.9f, 21.1f, 6.0f, 20.0f, 6.0f)
                path.a()
                path.h(14.0f, 16.0f)
                path.d(6.0f)
                path.l(-2.0f)
                path.e(8.0f)
                path.k(16.0f)
                path.a()
                path.h(18.0f, 12.0f)
                path.d(6.0f)
                path.l(-2.0f)
                path.e(12.0f)
                path.k(12.0f)
                path.a()
                r0.e_2.a(builder, path.h, 0, fill)
                icon = builder.b()
                P4.c_2.j_2 = icon
            }
            val iconDescription = q0_2.Y(2131755292, composer)
            val colors: W0_2 = E0_2.a
            F2_2.b(icon, iconDescription, null, (composer.k(colors) as C0_2).a, composer, 0, 4)
            // The weight must be greater than zero, and with the literal 1.0 the test passes. The
            // column is then created with LayoutWeightElement, which takes the row width left over
            // after the image.
            if (!(1.0f > 0.0)) {
                val message = S0.r_2.o("invalid weight ", 1.0f, "; must be greater than zero")
                throw IllegalArgumentException(message.toString())
            }
            val element = LayoutWeightElement(oc.l(1.0f, Float.MAX_VALUE), true)
            val columnPolicy = y.u_2.a(y.m_2.c, e0.b_2.t, composer, 0)
            val columnKeyHash = composer.P
            val columnLocals: j0_2 = composer.m()
            val columnMaterialized = e0.a_2.d(composer, element)
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(measurePolicyUpdate, composer, columnPolicy)
            S.d_2.c0(localsUpdate, composer, columnLocals)
            if (composer.O || composer.P() != columnKeyHash) {
                r.c_2.i(columnKeyHash, composer, columnKeyHash, keyHashUpdate)
            }
            S.d_2.c0(modifierUpdate, composer, columnMaterialized)
            val title = q0_2.Y(2131755680, composer)
            val semiBold = R0.z_2.n
            g6.b(title, null, 0L, 0L, null, semiBold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196608, 0,
                    131038)
            val source = primary as r1_2
            val vcs: OpenCodeVcsInfo? = source.g
            // The branch line has two outcomes. A non-null branch from source.g fills the Z
            // template. Missing VCS info or a null branch leaves branchText null, and the next
            // group substitutes the Y text. Both groups are entered on every pass, so the group
            // sequence never depends on the branch.
            val branch = if (vcs != null) {
                vcs.branch
            } else {
                null
            }
            composer.a0(393468913)
            if (branch != null) {
                branchText = q0_2.Z(2131755242, arrayOf<Any>(branch), composer)
            }
            composer.q(false)
            composer.a0(393468272)
            if (branchText == null) {
                branchText = q0_2.Y(2131755951, composer)
            }
            composer.q(false)
            val branchColor = (composer.k(colors) as C0_2).s
            val branchStyle = (composer.k(P6.a) as O6).l
            composer.a0(393482874)
            // The click callback is created only when the slot holds S.m_2.a, with no change
            // check. The z2_2 built on the first pass, with selector 13, is therefore kept on
            // every later pass even if a different secondary is supplied.
            var clickCallback = composer.P()
            if (clickCallback == S.m_2.a) {
                clickCallback = z2_2(secondary as Y_2<*>, 13)
                composer.k0(clickCallback)
            }
            val onClick = clickCallback as () -> Unit
            composer.q(false)
            val branchModifier = androidx.compose.foundation.a_2.e(modifier, false, null, null, onClick, 7)
            // The branch line carries the click modifier and the s colour. It passes the values 2
            // and 1 in the slots that the title leaves at 0.
            g6.b(branchText, branchModifier, branchColor, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0, null, branchStyle, composer, 0, 3120, 55288)
            composer.q(true)
            // The final line formats the size of source.h into the Z template, so an empty h
            // passes 0. The q(true) after it closes the row.
            g6.b(q0_2.Z(2131755777, arrayOf<Any>(source.h.size), composer), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null,
                    null, composer, 0, 3456, 118782)
            composer.q(true)
        }
        return Unit
    }

    /**
     * Lays out two columns side by side, each given rowScope.a(1.0f, true). The left column lists
     * the strings in primary and the right column the strings in secondary. The lists need not be
     * the same length, because each column emits one text per element. The outer row is opened
     * first. The left column is closed by the first q(false)/q(true) pair, the right column by the
     * next pair, and the last q(true) closes the row.
     */
    private fun renderLineColumns(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        if (((o1 as Number).toInt() and 3) != 2 || !composer.E()) {
            val modifier = e0.n_2.b
            // The row modifier combines full width with the value w0_2.q returns for this
            // composer, passed through w0_2.l.
            val rowModifier = w0_2.l(androidx.compose.foundation.layout.c_2.d(modifier, 1.0f), w0_2.q(composer))
            val rowPolicy: h0_2 = g0_2.b(y.m_2.a, e0.b_2.q, composer, 0)
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, rowModifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val measurePolicyUpdate = D0.j.f
            S.d_2.c0(measurePolicyUpdate, composer, rowPolicy)
            val localsUpdate = D0.j.e
            S.d_2.c0(localsUpdate, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            val modifierUpdate = D0.j.d
            S.d_2.c0(modifierUpdate, composer, materialized)
            val rowScope = y.j0_2.a
            val leftModifier = rowScope.a(1.0f, true)
            val top = y.m_2.c
            val startAlignment = e0.b_2.t
            val leftPolicy = y.u_2.a(top, startAlignment, composer, 0)
            val leftKeyHash = composer.P
            val leftLocals: j0_2 = composer.m()
            val leftMaterialized = e0.a_2.d(composer, leftModifier)
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(measurePolicyUpdate, composer, leftPolicy)
            S.d_2.c0(localsUpdate, composer, leftLocals)
            if (composer.O || composer.P() != leftKeyHash) {
                r.c_2.i(leftKeyHash, composer, leftKeyHash, keyHashUpdate)
            }
            S.d_2.c0(modifierUpdate, composer, leftMaterialized)
            composer.a0(-39276598)
            val rectangle = l0.J_2.a
            // Non-empty lines get a tinted background.
            for (element in primary as List<*>) {
                val line = element as String
                val fontFamily = x3.d_2.a
                val lineStyle = (composer.k(P6.a) as O6).l
                // A line of length 0 falls back to l0.t_2.f. Every line is drawn with the x3.d_2.a
                // font family and the l style from the typography local.
                g6.b(line, androidx.compose.foundation.layout.a_2.l(androidx.compose.foundation.a_2.a(androidx.compose.foundation.layout.c_2.d(modifier,
                        1.0f), if (line.length > 0) l0.J_2.c(720400760) else l0.t_2.f, rectangle), 4f, 1f), 0L, 0L, null, null, fontFamily, 0L,
                        null, null, 0L, 0, false, 0, 0, null, lineStyle, composer, 0, 0, 65468)
            }
            composer.q(false)
            composer.q(true)
            val rightModifier = rowScope.a(1.0f, true)
            val rightPolicy = y.u_2.a(y.m_2.c, startAlignment, composer, 0)
            val rightKeyHash = composer.P
            val rightLocals: j0_2 = composer.m()
            val rightMaterialized = e0.a_2.d(composer, rightModifier)
            val rightNodeFactory = D0.j.b
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(rightNodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(D0.j.f, composer, rightPolicy)
            S.d_2.c0(D0.j.e, composer, rightLocals)
            val rightKeyHashUpdate = D0.j.g
            if (composer.O || composer.P() != rightKeyHash) {
                r.c_2.i(rightKeyHash, composer, rightKeyHash, rightKeyHashUpdate)
            }
            S.d_2.c0(D0.j.d, composer, rightMaterialized)
            composer.a0(-39256310)
            // The right column follows the same per-line rule as the left one but uses its own
            // tint value. Changing one column's value does not affect the other.
            for (element in secondary as List<*>) {
                val line = element as String
                val fontFamily = x3.d_2.a
                val lineStyle = (composer.k(P6.a) as O6).l
                g6.b(line, androidx.compose.foundation.layout.a_2.l(androidx.compose.foundation.a_2.a(androidx.compose.foundation.layout.c_2.d(modifier,
                        1.0f), if (line.length > 0) l0.J_2.c(711970711) else l0.t_2.f, rectangle), 4f, 1f), 0L, 0L, null, null, fontFamily, 0L,
                        null, null, 0L, 0, false, 0, 0, null, lineStyle, composer, 0, 0, 65468)
            }
            composer.q(false)
            composer.q(true)
            // This closes the outer row after the right column. Omitting it would leave the row
            // open for whatever the caller emits next.
            composer.q(true)
        } else {
            composer.U()
        }
        return Unit
    }

    /**
     * Shows one ConnectionProfile from primary in a row. The row holds a cached image, a weighted
     * column with the profile name and a fixed subtitle, and a trailing R2_2.i control. Clicking
     * that control runs a c2_2 built from the profile and the Y_2 in secondary.
     */
    private fun renderConnectionRow(o: Any?, o1: Any?): Any? {
        val composer = o as S.q_2
        if (((o1 as Number).toInt() and 3) == 2 && composer.E()) {
            composer.U()
        } else {
            val rowModifier = androidx.compose.foundation.layout.c_2.d(e0.n_2.b, 1.0f)
            val centerVertically = e0.b_2.r
            val rowPolicy: h0_2 = g0_2.b(y.m_2.g(12f), centerVertically, composer, 54)
            val keyHash = composer.P
            val locals: j0_2 = composer.m()
            val materialized = e0.a_2.d(composer, rowModifier)
            val nodeFactory = D0.j.b
            val hasApplier = composer.a is S.e_2
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val measurePolicyUpdate = D0.j.f
            S.d_2.c0(measurePolicyUpdate, composer, rowPolicy)
            val localsUpdate = D0.j.e
            S.d_2.c0(localsUpdate, composer, locals)
            val keyHashUpdate = D0.j.g
            if (composer.O || composer.P() != keyHash) {
                r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
            }
            val modifierUpdate = D0.j.d
            S.d_2.c0(modifierUpdate, composer, materialized)
            // The image is built only while O3.a_2.c is null, then stored there and shared by all
            // later calls. It is drawn with the w colour, the same colour as the subtitle.
            var icon = O3.a_2.c
            if (icon == null) {
                val builder = r0.e_2("Filled.Computer", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                val fillType = r0.G_2.a
                val fill = l0.P_2(l0.t_2.b)
                val path: U0_2 = u0_2.c(20.0f, 18.0f)
                path.c(1.1f, 0.0f, 1.99f, -0.9f, 1.99f, -2.0f)
                path.f(22.0f, 6.0f)
                path.c(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                path.d(4.0f)
                path.c(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                path.l(10.0f)
                path.c(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                path.d(0.0f)
                path.l(2.0f)
                path.e(24.0f)
                path.l(-2.0f)
                path.e(-4.0f)
                path.a()
                path.h(4.0f, 6.0f)
                path.e(16.0f)
                path.l(10.0f)
                path.d(4.0f)
                path.k(6.0f)
                path.a()
                r0.e_2.a(builder, path.h, 0, fill)
                icon = builder.b()
                O3.a_2.c = icon
            }
            val iconDescription = q0_2.Y(2131755273, composer)
            val colors: W0_2 = E0_2.a
            F2_2.b(icon, iconDescription, null, (composer.k(colors) as C0_2).w, composer, 0, 4)
            if (!(1.0f > 0.0)) {
                val message = S0.r_2.o("invalid weight ", 1.0f, "; must be greater than zero")
                throw IllegalArgumentException(message.toString())
            }
            val element = LayoutWeightElement(oc.l(1.0f, Float.MAX_VALUE), true)
            val columnPolicy = y.u_2.a(y.m_2.c, e0.b_2.t, composer, 0)
            val columnKeyHash = composer.P
            val columnLocals: j0_2 = composer.m()
            val columnMaterialized = e0.a_2.d(composer, element)
            if (!hasApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(measurePolicyUpdate, composer, columnPolicy)
            S.d_2.c0(localsUpdate, composer, columnLocals)
            if (composer.O || composer.P() != columnKeyHash) {
                r.c_2.i(columnKeyHash, composer, columnKeyHash, keyHashUpdate)
            }
            S.d_2.c0(modifierUpdate, composer, columnMaterialized)
            // The name is drawn in the R0.z_2.n weight slot. The subtitle is a fixed q0_2.Y text
            // drawn in the w colour and the l style.
            val profile = primary as ConnectionProfile
            g6.b(profile.name, null, 0L, 0L, null, R0.z_2.n, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    196608, 0, 131038)
            val subtitle = q0_2.Y(2131756145, composer)
            val subtitleStyle = (composer.k(P6.a) as O6).l
            g6.b(subtitle, null, (composer.k(colors) as C0_2).w, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, subtitleStyle, composer,
                    0, 0, 65530)
            composer.q(true)
            composer.a0(1036847879)
            // The callback is rebuilt when f reports that the profile changed. secondary is
            // captured as well but is not part of that check, so a new state object on its own
            // leaves the old callback in place.
            val profileChanged = composer.f(profile)
            var clickCallback = composer.P()
            if (profileChanged || clickCallback == S.m_2.a) {
                clickCallback = c2_2(profile, secondary as Y_2<*>, 2)
                composer.k0(clickCallback)
            }
            val onClick = clickCallback as () -> Unit
            composer.q(false)
            R2_2.i(onClick, null, false, null, null, app.adb.discovery.F_2.j, composer, 196608, 30)
            composer.q(true)
        }
        return Unit
    }

    /**
     * Entry point for every variant. Each branch casts o to the S.q_2 composer and o1 to a Number
     * for the flags, then emits according to variant. The locals empty, modifier and unit are
     * shared by the inline branches, while the delegated branches read the same values again
     * inside their own methods. Every branch returns Unit, and a payload of the wrong type ends in
     * a ClassCastException at its cast.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val empty = S.m_2.a
        val modifier = e0.n_2.b
        val unit = Unit
        val first = primary
        val second = secondary
        when (variant) {
            0 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // Variant 0 wraps PanelContent, built with selector 0 and secondary as a
                    // PanelState, in a0.g_2.b under a fixed key and hands it to b0_2.c. primary
                    // must be the D0_2 given to w0_2.x, alongside the values 120 and 420 passed to
                    // c_2.g and 12 passed to a_2.k.
                    b0_2.c(androidx.compose.foundation.layout.a_2.k(w0_2.x(androidx.compose.foundation.layout.c_2.g(modifier,
                            120f, 420f), first as D0_2), 12f), a0.g_2.b(1320909255, PanelContent(0, second as PanelState), composer), composer, 48, 0)
                }
                return unit
            }
            1 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    val text: String
                    // The text is chosen as follows. A V_2 action gets one fixed text. Otherwise
                    // the list in secondary decides: with one element, the text is formatted from
                    // A8.M of that element, which must be a Q_2. Any other size, including 0, goes
                    // to q0_2.W, which receives the size both as the count and as the format
                    // argument, so a size of 3 passes 3 and [3].
                    if ((first as X_2) is app.opencode.actions.V_2) {
                        text = S0.r_2.n(composer, -694631603, 2131755197, composer, false)
                    } else {
                        val list = second as List<*>
                        if (list.size == 1) {
                            composer.a0(-694628725)
                            text = q0_2.Z(2131755201, arrayOf<Any>(A8.M(list.first() as app.opencode.actions.Q_2, composer)), composer)
                            composer.q(false)
                        } else {
                            composer.a0(-694625267)
                            text = q0_2.W(2131623942, list.size, arrayOf<Any>(list.size), composer)
                            composer.q(false)
                        }
                    }
                    g6.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0,
                            0, 131070)
                }
                return unit
            }
            2 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // Variant 2 builds a row whose title comes from primary and carries
                    // LayoutWeightElement, followed by whatever the function in secondary emits.
                    // That function is called with this composer and flags 0 before q(true), so
                    // its nodes become children of this row. With 0 the low two bits are never 2,
                    // so a ComposableContent passed here always emits instead of skipping.
                    val rowModifier = androidx.compose.foundation.layout.a_2.l(modifier, 12f, 4f)
                    val centerVertically = e0.b_2.r
                    val rowPolicy: h0_2 = g0_2.b(y.m_2.g(8f), centerVertically, composer, 54)
                    val keyHash = composer.P
                    val locals: j0_2 = composer.m()
                    val materialized = e0.a_2.d(composer, rowModifier)
                    val nodeFactory = D0.j.b
                    if (composer.a !is S.e_2) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    S.d_2.c0(D0.j.f, composer, rowPolicy)
                    S.d_2.c0(D0.j.e, composer, locals)
                    val keyHashUpdate = D0.j.g
                    if (composer.O || composer.P() != keyHash) {
                        r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
                    }
                    S.d_2.c0(D0.j.d, composer, materialized)
                    val titleStyle = (composer.k(P6.a) as O6).n
                    if (!(1.0f > 0.0)) {
                        val message = S0.r_2.o("invalid weight ", 1.0f, "; must be greater than zero")
                        throw IllegalArgumentException(message.toString())
                    }
                    val element = LayoutWeightElement(oc.l(1.0f, Float.MAX_VALUE), true)
                    g6.b(first as String, element, 0L, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0, null,
                            titleStyle, composer, 0, 3120, 55292)
                    val changedFlags = 0
                    (second as (Any?, Any?) -> Any?).invoke(composer, changedFlags)
                    composer.q(true)
                }
                return unit
            }
            3 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // Variant 3 builds a row of two texts: the title from R4_2.b() in the R0.z_2.n
                    // weight slot, then the String in secondary drawn in the s colour with the l
                    // style.
                    val rowPolicy: h0_2 = g0_2.b(y.m_2.g(8f), e0.b_2.r, composer, 54)
                    val keyHash = composer.P
                    val locals: j0_2 = composer.m()
                    val materialized = e0.a_2.d(composer, modifier)
                    val nodeFactory = D0.j.b
                    if (composer.a !is S.e_2) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    S.d_2.c0(D0.j.f, composer, rowPolicy)
                    S.d_2.c0(D0.j.e, composer, locals)
                    val keyHashUpdate = D0.j.g
                    if (composer.O || composer.P() != keyHash) {
                        r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
                    }
                    S.d_2.c0(D0.j.d, composer, materialized)
                    val title = (first as R4_2).b()
                    val typography: W0_2 = P6.a
                    val titleStyle = (composer.k(typography) as O6).m
                    g6.b(title, null, 0L, 0L, null, R0.z_2.n, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer,
                            196608, 0, 65502)
                    val detailStyle = (composer.k(typography) as O6).l
                    val detailColor = (composer.k(E0_2.a) as C0_2).s
                    g6.b(second as String, null, detailColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, detailStyle,
                            composer, 0, 0, 65530)
                    composer.q(true)
                }
                return unit
            }
            4 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // Variant 4 derives a style by passing the M0.M in secondary through M0.M.a
                    // with 3 as one argument. It then draws the M0.f_2 in primary with g6.c rather
                    // than the g6.b used for plain strings.
                    val style = M0.M.a(second as M0.M, 0L, 0L, null, null, 0L, 0, 3, 0L, null, null, 16711679)
                    g6.c(first as M0.f_2, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                            null, style, composer, 0, 0, 131070)
                }
                return unit
            }
            5 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    val rowModifier = androidx.compose.foundation.layout.a_2.l(modifier, x3.f_2.c, 6f)
                    val centerVertically = e0.b_2.r
                    val start = y.m_2.a
                    val rowPolicy: h0_2 = g0_2.b(y.m_2.g(x3.f_2.b), centerVertically, composer, 48)
                    val keyHash = composer.P
                    val locals: j0_2 = composer.m()
                    val materialized = e0.a_2.d(composer, rowModifier)
                    val nodeFactory = D0.j.b
                    if (composer.a !is S.e_2) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    S.d_2.c0(D0.j.f, composer, rowPolicy)
                    S.d_2.c0(D0.j.e, composer, locals)
                    val keyHashUpdate = D0.j.g
                    if (composer.O || composer.P() != keyHash) {
                        r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
                    }
                    S.d_2.c0(D0.j.d, composer, materialized)
                    val agentState = first as B4_2
                    // A spinner is shown while agents are still loading.
                    if (agentState.c && agentState.d == null && selectablePrimaryAgents(agentState.a).isEmpty()) {
                        composer.a0(1236860390)
                        val loadingDescription = q0_2.Y(2131755360, composer)
                        val indicatorModifier = androidx.compose.foundation.layout.c_2.n(modifier, 14f)
                        composer.a0(1979567208)
                        val descriptionChanged = composer.f(loadingDescription)
                        var semanticsCallback = composer.P()
                        // The semantics callback Y2.g_2 is rebuilt only when the looked-up
                        // description changes. Otherwise the cached instance is reused.
                        if (descriptionChanged || semanticsCallback == empty) {
                            semanticsCallback = Y2.g_2(loadingDescription, 6)
                            composer.k0(semanticsCallback)
                        }
                        val semantics = semanticsCallback as (Any?) -> Unit
                        composer.q(false)
                        d4.a(K0.m_2.b(indicatorModifier, false, semantics), (composer.k(E0_2.a) as C0_2).s, 1.5f, 0L, 0, composer, 384, 24)
                        composer.q(false)
                    } else {
                        composer.a0(1237241566)
                        F2_2.b(nc.K(), q0_2.Y(2131755316, composer), androidx.compose.foundation.layout.c_2.n(modifier, 14f), 0L,
                                composer, 384, 8)
                        composer.q(false)
                    }
                    val labelStyle = (composer.k(P6.a) as O6).n
                    val labelModifier = androidx.compose.foundation.layout.c_2.s(modifier, 0.0f, 200f, 1)
                    // The label is the String in secondary, sized through c_2.s with 0 and 200. It
                    // is followed by a second image from A8.b0() at the same size as the leading
                    // one.
                    g6.b(second as String, labelModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0, null, labelStyle,
                            composer, 48, 3120, 55292)
                    F2_2.b(A8.b0(), null, androidx.compose.foundation.layout.c_2.n(modifier, 14f), 0L, composer, 432, 8)
                    composer.q(true)
                }
                return unit
            }
            6 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // The x3.f_2.d value sets both the row's vertical padding and the spacing
                    // between its children, so changing it moves both.
                    val horizontalPadding = x3.f_2.e
                    val verticalPadding = x3.f_2.d
                    val rowModifier = androidx.compose.foundation.layout.a_2.l(modifier, horizontalPadding, verticalPadding)
                    val centerVertically = e0.b_2.r
                    val rowPolicy: h0_2 = g0_2.b(y.m_2.g(verticalPadding), centerVertically, composer, 54)
                    val keyHash = composer.P
                    val locals: j0_2 = composer.m()
                    val materialized = e0.a_2.d(composer, rowModifier)
                    val nodeFactory = D0.j.b
                    if (composer.a !is S.e_2) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    S.d_2.c0(D0.j.f, composer, rowPolicy)
                    S.d_2.c0(D0.j.e, composer, locals)
                    val keyHashUpdate = D0.j.g
                    if (composer.O || composer.P() != keyHash) {
                        r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
                    }
                    S.d_2.c0(D0.j.d, composer, materialized)
                    val iconColor = (composer.k(E0_2.a) as C0_2).a
                    val iconModifier = androidx.compose.foundation.layout.c_2.n(modifier, 20f)
                    // primary must be an r0.f_2 image, drawn in the a colour at size 20. The
                    // String in secondary follows it in the k style.
                    F2_2.b(first as r0.f_2, null, iconModifier, iconColor, composer, 432, 0)
                    val labelStyle = (composer.k(P6.a) as O6).k
                    g6.b(second as String, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelStyle,
                            composer, 0, 0, 65534)
                    composer.q(true)
                }
                return unit
            }
            7 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // Variant 7 reads the selected index from the d0_2 in secondary and passes it,
                    // the h3.p_2 from primary and a dismiss callback to p4.r. The callback, C_2
                    // with selector 4, is rebuilt only when f reports that the selection changed.
                    val selection = second as d0_2
                    val selectedIndex = selection.h()
                    composer.a0(-998088411)
                    val selectionChanged = composer.f(selection)
                    var dismissCallback = composer.P()
                    if (selectionChanged || dismissCallback == empty) {
                        dismissCallback = app.chat.ui.C_2(4, selection)
                        composer.k0(dismissCallback)
                    }
                    val onDismiss = dismissCallback as () -> Unit
                    composer.q(false)
                    p4.r(selectedIndex, first as h3.p_2, onDismiss, composer, 0)
                }
                return unit
            }
            8 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    val padding = 12f
                    val rowModifier = androidx.compose.foundation.layout.a_2.l(modifier, padding, padding)
                    val centerVertically = e0.b_2.r
                    val rowPolicy: h0_2 = g0_2.b(y.m_2.a, centerVertically, composer, 48)
                    val keyHash = composer.P
                    val locals: j0_2 = composer.m()
                    val materialized = e0.a_2.d(composer, rowModifier)
                    val nodeFactory = D0.j.b
                    val hasApplier = composer.a is S.e_2
                    if (!hasApplier) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val measurePolicyUpdate = D0.j.f
                    S.d_2.c0(measurePolicyUpdate, composer, rowPolicy)
                    val localsUpdate = D0.j.e
                    S.d_2.c0(localsUpdate, composer, locals)
                    val keyHashUpdate = D0.j.g
                    if (composer.O || composer.P() != keyHash) {
                        r.c_2.i(keyHash, composer, keyHash, keyHashUpdate)
                    }
                    val modifierUpdate = D0.j.d
                    S.d_2.c0(modifierUpdate, composer, materialized)
                    // primary may be null. In that case the painter comes from k3.r1_2.p(null) and
                    // the title falls back to a q0_2.Y text. A null secondary likewise falls back
                    // to another q0_2.Y subtitle. Each fallback is resolved inside a group that is
                    // entered on every pass.
                    val model = first as q3.C_2?
                    val painter = O3.a_2.s(k3.r1_2.p(model?.t()), composer)
                    val colors: W0_2 = E0_2.a
                    val iconColor = (composer.k(colors) as C0_2).a
                    F2_2.a(painter, null, androidx.compose.foundation.layout.c_2.n(modifier, 20f), iconColor, composer, 432, 0)
                    // y.e_2.b gets a c_2.r modifier with 10 between the image and the weighted
                    // column.
                    y.e_2.b(composer, androidx.compose.foundation.layout.c_2.r(modifier, 10f))
                    if (!(1.0f > 0.0)) {
                        val message = S0.r_2.o("invalid weight ", 1.0f, "; must be greater than zero")
                        throw IllegalArgumentException(message.toString())
                    }
                    val element = LayoutWeightElement(oc.l(1.0f, Float.MAX_VALUE), true)
                    val columnPolicy = y.u_2.a(y.m_2.c, e0.b_2.t, composer, 0)
                    val columnKeyHash = composer.P
                    val columnLocals: j0_2 = composer.m()
                    val columnMaterialized = e0.a_2.d(composer, element)
                    if (!hasApplier) {
                        S.d_2.N()
                    }
                    composer.e0()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    S.d_2.c0(measurePolicyUpdate, composer, columnPolicy)
                    S.d_2.c0(localsUpdate, composer, columnLocals)
                    if (composer.O || composer.P() != columnKeyHash) {
                        r.c_2.i(columnKeyHash, composer, columnKeyHash, keyHashUpdate)
                    }
                    S.d_2.c0(modifierUpdate, composer, columnMaterialized)
                    composer.a0(-1706731899)
                    val modelName: String? = if (model == null) {
                        null
                    } else {
                        k3.r1_2.q(model, composer)
                    }
                    composer.q(false)
                    composer.a0(-1706732346)
                    val title = modelName ?: q0_2.Y(2131756237, composer)
                    composer.q(false)
                    val typography: W0_2 = P6.a
                    val titleStyle = (composer.k(typography) as O6).k
                    // The title is drawn with R0.z_2.m rather than the R0.z_2.n used elsewhere in
                    // this class. It passes 2 and 1 in the same slots as the branch line in
                    // renderSourceRow.
                    g6.b(title, null, 0L, 0L, null, R0.z_2.m, null, 0L, null, null, 0L, 2, false, 1, 0, null, titleStyle, composer,
                            196608, 3120, 55262)
                    composer.a0(-1706718775)
                    val detail = second as String?
                    val subtitle = detail ?: q0_2.Y(2131756265, composer)
                    composer.q(false)
                    val subtitleStyle = (composer.k(typography) as O6).l
                    g6.b(subtitle, null, (composer.k(colors) as C0_2).s, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, subtitleStyle, composer, 0, 0, 65530)
                    // This closes the weighted column. The trailing image is then added to the
                    // outer row, which the final q(true) closes.
                    composer.q(true)
                    // The image is built only while w8.g is null and is kept there afterwards. It
                    // is drawn in the s colour, the same colour as the subtitle.
                    var icon = w8.g
                    if (icon == null) {
                        val builder = r0.e_2("Filled.ModelTraining", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                        val fillType = r0.G_2.a
                        val fill = l0.P_2(l0.t_2.b)
                        val path: U0_2 = u0_2.c(15.5f, 13.5f)
                        path.c(0.0f, 2.0f, -2.5f, 3.5f, -2.5f, 5.0f)
                        path.e(-2.0f)
                        path.c(0.0f, -1.5f, -2.5f, -3.0f, -2.5f, -5.0f)
                        path.c(0.0f, -1.93f, 1.57f, -3.5f, 3.5f, -3.5f)
                        path.e(0.0f)
                        path.b(13.93f, 10.0f, 15.5f, 11.57f, 15.5f, 13.5f)
                        path.a()
                        path.h(13.0f, 19.5f)
                        path.e(-2.0f)
                        path.k(21.0f)
                        path.e(2.0f)
                        path.k(19.5f)
                        path.a()
                        path.h(19.0f, 13.0f)
                        path.c(0.0f, 1.68f, -0.59f, 3.21f, -1.58f, 4.42f)
                        path.g(1.42f, 1.42f)
                        path.b(20.18f, 17.27f, 21.0f, 15.23f, 21.0f, 13.0f)
                        path.c(0.0f, -2.74f, -1.23f, -5.19f, -3.16f, -6.84f)
                        path.g(-1.42f, 1.42f)
                        path.b(17.99f, 8.86f, 19.0f, 10.82f, 19.0f, 13.0f)
                        u0_2.t(path, 16.0f, 5.0f, -4.0f, -4.0f)
                        path.l(3.0f)
                        path.c(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
                        path.c(-4.97f, 0.0f, -9.0f, 4.03f, -9.0f, 9.0f)
                        path.c(0.0f, 2.23f, 0.82f, 4.27f, 2.16f, 5.84f)
                        path.g(1.42f, -1.42f)
                        path.b(5.59f, 16.21f, 5.0f, 14.68f, 5.0f, 13.0f)
                        path.c(0.0f, -3.86f, 3.14f, -7.0f, 7.0f, -7.0f)
                        path.c(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
                        path.l(3.0f)
                        path.f(16.0f, 5.0f)
                        path.a()
                        r0.e_2.a(builder, path.h, 0, fill)
                        icon = builder.b()
                        w8.g = icon
                    }
                    F2_2.b(icon, null, null, (composer.k(colors) as C0_2).s, composer, 48, 4)
                    composer.q(true)
                }
                return unit
            }
            9 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else if ((first as j3.d_2).a.length > 0) {
                    composer.a0(101324610)
                    val onAction = second as (Any?) -> Unit
                    val actionChanged = composer.f(onAction)
                    var clickCallback = composer.P()
                    if (actionChanged || clickCallback == empty) {
                        clickCallback = app.opencode.actions.A_2(6, onAction)
                        composer.k0(clickCallback)
                    }
                    val onClick = clickCallback as () -> Unit
                    composer.q(false)
                    R2_2.i(onClick, null, false, null, null, j3.b_2.b, composer, 196608, 30)
                }
                return unit
            }
            10 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // secondary must be both an n0_2, for the change check through h, and an l0_2,
                    // for the o0_2 it is wrapped in. Otherwise the second cast throws. The items
                    // callback is rebuilt only when h reports a change. The single x3.f_2.f value
                    // fills all four arguments of c0_2.
                    val listModifier = androidx.compose.foundation.layout.a_2.j(androidx.compose.foundation.layout.c_2.c,
                            first as y.b0_2)
                    val padding = x3.f_2.f
                    val contentPadding = c0_2(padding, padding, padding, padding)
                    val start = y.m_2.a
                    val arrangement = y.m_2.g(x3.f_2.b)
                    composer.a0(-1807395599)
                    val listContent = second as n0_2
                    val contentChanged = composer.h(listContent)
                    var itemsCallback = composer.P()
                    if (contentChanged || itemsCallback == empty) {
                        itemsCallback = o0_2(9, listContent as l0_2)
                        composer.k0(itemsCallback)
                    }
                    val items = itemsCallback as (Any?) -> Unit
                    composer.q(false)
                    k3.h0_2.M(listModifier, null, contentPadding, false, arrangement, null, null, false, items, composer, 24960, 234)
                }
                return unit
            }
            11 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    // secondary must be an R0.z_2. It fills the slot that the other branches fill
                    // with R0.z_2.n.
                    g6.b(first as String, null, 0L, 0L, null, second as R0.z_2, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 0, 0, 131038)
                }
                return unit
            }
            12 -> return renderTextFields(o, o1)
            13 -> return renderUsageStats(o, o1)
            14 -> return renderTokenBreakdown(o, o1)
            15 -> {
                val composer = o as S.q_2
                if (((o1 as Number).toInt() and 3) == 2 && composer.E()) {
                    composer.U()
                } else {
                    composer.a0(1177011977)
                    // The callback, an x1_2 with selector 3, is rebuilt when f reports a change in
                    // either the submit function or the form state. The boolean handed to R2_2.b
                    // is true only when the H_2 value's b() returns true and its g is false.
                    val onSubmit = first as (Any?) -> Unit
                    val submitChanged = composer.f(onSubmit)
                    val formState = second as Y_2<*>
                    val changed = submitChanged or composer.f(formState)
                    var clickCallback = composer.P()
                    if (changed || clickCallback == empty) {
                        clickCallback = x1_2(onSubmit, formState, 3)
                        composer.k0(clickCallback)
                    }
                    val onClick = clickCallback as () -> Unit
                    composer.q(false)
                    R2_2.b(onClick, null, (formState.value as app.adb.discovery.H_2).b() && !(formState.value as app.adb.discovery.H_2).g, null, null, null,
                            null, null, null, p3.w_2.a, composer, 805306368, 506)
                }
                return unit
            }
            16 -> {
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    val textModifier = androidx.compose.foundation.layout.a_2.k(modifier, 14f)
                    val textColor: Long
                    // The text colour is a when the H_2 value's i is true and w otherwise. Each
                    // choice is read inside its own group with a distinct key.
                    if (((second as Y_2<*>).value as app.adb.discovery.H_2).i) {
                        composer.a0(1070118113)
                        textColor = (composer.k(E0_2.a) as C0_2).a
                        composer.q(false)
                    } else {
                        composer.a0(1070220227)
                        textColor = (composer.k(E0_2.a) as C0_2).w
                        composer.q(false)
                    }
                    val textStyle = (composer.k(P6.a) as O6).k
                    g6.b(first as String, textModifier, textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle,
                            composer, 48, 0, 65528)
                }
                return unit
            }
            17 -> return renderSourceRow(o, o1)
            18 -> return renderLineColumns(o, o1)
            19 -> return renderConnectionRow(o, o1)
            else -> {
                // This branch is reached for variant 20 from the secondary constructor and for any
                // number outside 0 to 19. An empty String in secondary is replaced by a q0_2.Y
                // text. The style copies the o style with A(11), the x3.d_2.a family and A(14).
                val composer = o as S.q_2
                if ((3 and (o1 as Number).toInt()) == 2 && composer.E()) {
                    composer.U()
                } else {
                    composer.a0(1786866050)
                    val content = second as String
                    val text = if (content.length == 0) q0_2.Y(2131755749, composer) else content
                    composer.q(false)
                    val baseStyle = (composer.k(P6.a) as O6).o
                    val fontFamily = x3.d_2.a
                    val style = M0.M.a(baseStyle, 0L, a.a_2.A(11), null, fontFamily, 0L, 0, 0, a.a_2.A(14), null, null, 16646109)
                    val colors: W0_2 = E0_2.a
                    val textColor = (composer.k(colors) as C0_2).s
                    val fillWidth = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
                    // The same value 8 goes both to the E.e_2.a shape and to the outer a_2.k call.
                    // The r_3 colour is passed at 0.5, and c_2.h receives 0 and 176 around the
                    // w0_2.x call that takes the D0_2 in primary.
                    val radius = 8f
                    g6.b(text, androidx.compose.foundation.layout.a_2.k(w0_2.x(androidx.compose.foundation.layout.c_2.h(androidx.compose.foundation.a_2.a(v0.c_2.h(fillWidth,
                            E.e_2.a(radius)), l0.t_2.b((composer.k(colors) as C0_2).r_3, 0.5f), l0.J_2.a), 0.0f, 176f, 1),
                            first as D0_2), radius), textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, style,
                            composer, 0, 0, 65528)
                }
                return unit
            }
        }
    }
}
