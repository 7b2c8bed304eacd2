/*
 * Draws one of nine Compose screen fragments, chosen by the integer kind passed to the private
 * constructor. The fragments are a connection form, settings dialogs, a code block with a copy
 * button, a search bar, settings rows, a model update panel, permission status rows, a title bar
 * and a text input row. invoke casts its two arguments and routes to one render method. That
 * method reads the untyped callback, primary, secondary and tertiary slots with casts that only
 * fit the chosen kind. Each render method opens groups and layout nodes on the composer and must
 * close them in the reverse order it opened them.
 */
package app.chat.ui

import E0.h1
import E0.x0_2
import F.i0_2
import P.C0_2
import P.E0_2
import P.F2_2
import P.O6
import P.P6
import P.R2_2
import P.R3_2
import P.d4
import P.g6
import actions.ScopedActionLambda
import actions.StateActionLambda
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.LayoutWeightElement
import com.google.crypto.tink.shaded.protobuf.q0_2
import components.CallbackIconLambda
import components.SearchFieldLambda
import components.StyledTextLambda
import connection.ConnectionForm
import connection.ConnectionFormLambdas
import core.InfoRows
import core.InputIcons
import core.ReleaseInfo
import core.SettingsWidgets
import app.runtime.UpToDate
import core.UpdateAvailable
import core.UpdateStatus
import input.KeyboardActionLambda
import app.settings2.w0_2
import labels.TextContentLambda
import markdown.CodeBlock
import markdown.CodeBlockLambdas
import markdown.CopyCodeLambda
import markdown.ItemContentLambda
import markdown.StateContentLambda
import markdown.StreamingIndicator
import models.ByteFormat
import models.ModelDownloadState
import models.ModelLambdas
import models.SettingsRows
import okhttp3.HttpUrl
import permissions.PermissionState
import app.runtime.oc
import search.SearchState
import theme.AppFonts
import theme.Dimens
import y.g0_2

/**
 * Composable content lambda shared by several screens; [kind] selects which content is emitted.
 */
class ChatContentLambda private constructor(
    val kind: Int,
    val callback: Any?,
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
) : M3.e_2 {

    /**
     * Takes callback fourth, typed M3.a_2?, and stores the same five values as the private
     * constructor. Only the parameter order and the callback's static type differ.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, callback: M3.a_2?, kind: Int) :
        this(kind, callback, primary, secondary, tertiary)

    /**
     * Takes callback first with no static type. The other constructors accept a typed callback or
     * a typed secondary; this one accepts any value in every slot.
     */
    constructor(callback: Any?, primary: Any?, secondary: Any?, tertiary: Any?, kind: Int) :
        this(kind, callback, primary, secondary, tertiary)

    /**
     * Takes callback second and requires secondary to be y3.e_2? at compile time. It stores the
     * values exactly as the other constructors do.
     */
    constructor(primary: Any?, callback: Any?, secondary: y3.e_2?, tertiary: Any?, kind: Int) :
        this(kind, callback, primary, secondary, tertiary)

    /**
     * Kind 7: a full-width column spaced 10f apart, holding name, address, username and password
     * fields and a save button, all bound to the S.Y_2 in primary whose value must be a
     * ConnectionForm. callback must be an X3.C_2 that is also a c4.c_2, secondary an M3.e_2, and
     * tertiary a Context.
     */
    private fun renderContent(composer: S.q_2, changed: Int) {
        // The body runs unless the low two bits of changed equal 2 and composer.E() returns true.
        // In that case only composer.U() at the end runs. Every render method in this class uses
        // the same gate.
        if ((changed and 3) != 2 || !composer.E()) {
            val modifier = e0.n_2.b
            val columnModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val columnPolicy = y.u_2.a(y.m_2.g(10f), e0.b_2.t, composer, 6)
            val columnHash = composer.P
            val columnLocals = composer.m()
            val materializedColumn = e0.a_2.d(composer, columnModifier)
            val nodeFactory = D0.j.b
            // Calls S.d_2.N() unless composer.a is an S.e_2, then continues; the same check
            // precedes every layout node in this class.
            if (composer.a !is S.e_2) {
                S.d_2.N()
            }
            composer.e0()
            // When composer.O is true, composer.l receives the node factory; otherwise
            // composer.n0() is called. The measure policy, locals and materialized modifier are
            // then handed to S.d_2.c0 in a fixed order.
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(D0.j.f, composer, columnPolicy)
            S.d_2.c0(D0.j.e, composer, columnLocals)
            val setHash = D0.j.g
            // r.c_2.i receives columnHash only when composer.O is true or the value read from
            // composer.P() differs from the hash captured before the node was opened.
            if (composer.O || composer.P() != columnHash) {
                r.c_2.i(columnHash, composer, columnHash, setHash)
            }
            S.d_2.c0(D0.j.d, composer, materializedColumn)
            val state = primary as S.Y_2
            val name = (state.value as ConnectionForm).name
            val nameModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            // The name change handler is built only when composer.f reports the state as changed
            // or composer.P() returns the S.m_2.a marker. Otherwise the object read back is cast
            // and passed on. The FieldChangeLambda codes 24 to 27 pick which form field each
            // handler writes.
            composer.a0(792751906)
            val nameChanged = composer.f(state)
            var nameAction = composer.P()
            val empty = S.m_2.a
            if (nameChanged || nameAction === empty) {
                nameAction = FieldChangeLambda(state, 24)
                composer.k0(nameAction)
            }
            val onNameChange = nameAction as M3.c_2
            composer.q(false)
            // The name, username and password fields share the same long argument pattern. Only
            // the label, optional icon, mask and trailing integer masks differ, so any argument
            // added here must match the masks' positions.
            R3_2.b(name, onNameChange, nameModifier, false, false, null, ConnectionFormLambdas.nameLabel, null, null, null,
                null, null, null, false, null, null, null, true, 0, 0, null, null, null, composer, 1573248, 12582912,
                0, 8257464)
            val address = (state.value as ConnectionForm).address
            var urlError: a0.b_2? = null
            // The keyboard options here are built with 5 and 123; the body row's options use 0, 3
            // and 119.
            val urlOptions = i0_2(null, 5, 0, 123)
            val urlModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val invalidUrl: Boolean
            // invalidUrl becomes true only when U3.s_2.Z0 returns false for the address and
            // parsedUrl() yields a null HttpUrl. For example, an address that fails to parse gives
            // invalidUrl = true. When Z0 returns true, the flag stays false whatever the address
            // holds.
            if (!U3.s_2.Z0((state.value as ConnectionForm).address)) {
                val url: HttpUrl? = (state.value as ConnectionForm).parsedUrl()
                invalidUrl = url?.toString() == null
            } else {
                invalidUrl = false
            }
            // Repeats the same test to choose the error text. urlError is set to
            // ConnectionFormLambdas.invalidUrlText exactly when invalidUrl is true, so the text
            // and the error flag always agree.
            if (!U3.s_2.Z0((state.value as ConnectionForm).address)) {
                val url: HttpUrl? = (state.value as ConnectionForm).parsedUrl()
                if (url?.toString() == null) {
                    urlError = ConnectionFormLambdas.invalidUrlText
                }
            }
            composer.a0(792764133)
            val urlChanged = composer.f(state)
            var urlAction = composer.P()
            if (urlChanged || urlAction === empty) {
                urlAction = FieldChangeLambda(state, 25)
                composer.k0(urlAction)
            }
            val onUrlChange = urlAction as M3.c_2
            composer.q(false)
            R3_2.b(address, onUrlChange, urlModifier, false, false, null, ConnectionFormLambdas.urlLabel,
                ConnectionFormLambdas.urlPlaceholder, ConnectionFormLambdas.urlIcon, null, null, null, urlError,
                invalidUrl, null, urlOptions, null, true, 0, 0, null, null, null, composer, 114819456, 12779520, 0,
                8212024)
            val username = (state.value as ConnectionForm).username
            val usernameModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            composer.a0(792797531)
            val usernameChanged = composer.f(state)
            var usernameAction = composer.P()
            if (usernameChanged || usernameAction === empty) {
                usernameAction = FieldChangeLambda(state, 26)
                composer.k0(usernameAction)
            }
            val onUsernameChange = usernameAction as M3.c_2
            composer.q(false)
            R3_2.b(username, onUsernameChange, usernameModifier, false, false, null, ConnectionFormLambdas.usernameLabel,
                null, null, null, null, null, null, false, null, null, null, true, 0, 0, null, null, null, composer,
                1573248, 12582912, 0, 8257464)
            val password = (state.value as ConnectionForm).password
            // The password field receives the S0.v_2 instance as its mask argument and a
            // passwordIcon. It is the only field here with both.
            val passwordMask = S0.v_2()
            val passwordModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            composer.a0(792808358)
            val passwordChanged = composer.f(state)
            var passwordAction = composer.P()
            if (passwordChanged || passwordAction === empty) {
                passwordAction = FieldChangeLambda(state, 27)
                composer.k0(passwordAction)
            }
            val onPasswordChange = passwordAction as M3.c_2
            composer.q(false)
            R3_2.b(password, onPasswordChange, passwordModifier, false, false, null, ConnectionFormLambdas.passwordLabel,
                null, ConnectionFormLambdas.passwordIcon, null, null, null, null, false, passwordMask, null, null, true,
                0, 0, null, null, null, composer, 102236544, 12582912, 0, 8240824)
            // The save button is enabled only when isValid() is true and isSaving is false. For
            // example, a valid form that is still saving has a disabled button.
            val canSave = (state.value as ConnectionForm).isValid() && !(state.value as ConnectionForm).isSaving
            val saveModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            composer.a0(792837408)
            val scope = callback as X3.C_2
            // The save action is rebuilt when the scope, the state, the onSave callback or the
            // context differ, per composer.h and composer.f. All four are captured by
            // ScopedActionLambda with code 5, so a stale capture would save through an old scope
            // or context.
            val scopeChanged = composer.h(scope) or composer.f(state)
            val onSave = secondary as M3.e_2
            val saveChanged = scopeChanged or composer.h(onSave)
            val context = tertiary as Context
            val contextChanged = saveChanged or composer.h(context)
            var saveAction = composer.P()
            if (contextChanged || saveAction === empty) {
                saveAction = ScopedActionLambda(scope as c4.c_2, onSave, state, context, 5)
                composer.k0(saveAction)
            }
            val onClick = saveAction as M3.a_2
            composer.q(false)
            R2_2.k(onClick, saveModifier, canSave, null, null, null, null, null, null,
                a0.g_2.b(1287313612, StateContentLambda(state, 5), composer), composer, 805306416, 504)
            // Matches the composer.e0() that opened the column. Each composer.a0 above is already
            // closed by its own composer.q(false).
            composer.q(true)
            return
        }
        composer.U()
    }

    /**
     * Kind 0: passes two visibility flags to SettingsWidgets.dialogs, with three actions over one
     * shared state. primary and secondary must be S.Y_2 holding Booleans, tertiary an S.Y_2, and
     * callback an M3.a_2.
     */
    private fun renderInputFields(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            val firstVisible = (primary as S.Y_2).value as Boolean
            val secondVisible = (secondary as S.Y_2).value as Boolean
            composer.a0(-1945425967)
            var firstAction = composer.P()
            val empty = S.m_2.a
            val state = tertiary as S.Y_2
            // Unlike the form handlers, these actions have no change check. A StateActionLambda is
            // created only when the value read back is the S.m_2.a marker, so whatever is stored
            // is reused across recompositions even if tertiary later names another state.
            if (firstAction === empty) {
                firstAction = StateActionLambda(state, 6)
                composer.k0(firstAction)
            }
            val onFirst = firstAction as M3.a_2
            // S0.r_2.i is called with the next group key between actions. The codes 6, 7 and 8
            // give each StateActionLambda a different meaning over the same state.
            var secondAction = S0.r_2.i(-1945424332, composer, false)
            if (secondAction === empty) {
                secondAction = StateActionLambda(state, 7)
                composer.k0(secondAction)
            }
            val onSecond = secondAction as M3.a_2
            var thirdAction = S0.r_2.i(-1945422639, composer, false)
            if (thirdAction === empty) {
                thirdAction = StateActionLambda(state, 8)
                composer.k0(thirdAction)
            }
            val onThird = thirdAction as M3.a_2
            // Closes the group opened by composer.a0 above, after all three actions are resolved
            // and before dialogs is called.
            composer.q(false)
            SettingsWidgets.dialogs(firstVisible, secondVisible, callback as M3.a_2, onFirst, onSecond, onThird, composer,
                224256)
            return
        }
        composer.U()
    }

    /**
     * Kind 1: a box wrapping a padded column of monospace code, an optional streaming indicator,
     * and a copy button placed over the box. tertiary must be a CodeBlock, primary the String to
     * copy, secondary a Context, and callback an x0_2.
     */
    private fun renderCodeBlock(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            val modifier = e0.n_2.b
            val topStart = e0.b_2.h
            // Outer box holding the code and the copy button
            val boxPolicy = y.q_2.e(topStart, false)
            val boxHash = composer.P
            val boxLocals = composer.m()
            val materializedBox = e0.a_2.d(composer, modifier)
            val nodeFactory = D0.j.b
            val validApplier = composer.a is S.e_2
            if (!validApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val setMeasurePolicy = D0.j.f
            S.d_2.c0(setMeasurePolicy, composer, boxPolicy)
            val setLocals = D0.j.e
            S.d_2.c0(setLocals, composer, boxLocals)
            val setHash = D0.j.g
            if (composer.O || composer.P() != boxHash) {
                r.c_2.i(boxHash, composer, boxHash, setHash)
            }
            val setModifier = D0.j.d
            S.d_2.c0(setModifier, composer, materializedBox)
            val boxScope = androidx.compose.foundation.layout.b_2.a
            val padding = 10f
            // The column is padded 10f top and bottom and 52f at the end, so the code text keeps
            // clear of the copy button placed in the same box.
            val columnModifier = androidx.compose.foundation.layout.a_2.e(modifier, 0.0f, padding, 52f, padding, 1)
            val columnPolicy = y.u_2.a(y.m_2.c, e0.b_2.t, composer, 0)
            val columnHash = composer.P
            val columnLocals = composer.m()
            val materializedColumn = e0.a_2.d(composer, columnModifier)
            if (!validApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(setMeasurePolicy, composer, columnPolicy)
            S.d_2.c0(setLocals, composer, columnLocals)
            if (composer.O || composer.P() != columnHash) {
                r.c_2.i(columnHash, composer, columnHash, setHash)
            }
            S.d_2.c0(setModifier, composer, materializedColumn)
            val block = tertiary as CodeBlock
            // Draws block.code, not primary. The text shown and the text copied come from
            // different slots and can differ. The style is read from the P6.a local and given the
            // monospace family.
            g6.b(block.code,
                androidx.compose.foundation.layout.a_2.e(w0_2.l(modifier, w0_2.q(composer)), padding, 0.0f, 0.0f, 0.0f,
                    14), 0L, 0L, null, null, AppFonts.monospace, 0L, null, null, 0L, 0, false, 0, 0, null,
                M0.M.a((composer.k(P6.a) as O6).l, 0L, 0L, null, null, 0L, 0, 1, 0L, null, null, 16711679), composer,
                0, 0, 65468)
            composer.a0(-1104270581)
            // The indicator sits in its own nested box with 10f start padding, and is emitted only
            // while block.isStreaming is true. Its composer.q(true) closes that inner box inside
            // the group opened by composer.a0 just above.
            if (block.isStreaming) {
                val indicatorModifier = androidx.compose.foundation.layout.a_2.e(modifier, padding, 0.0f, 0.0f, 0.0f, 14)
                val indicatorPolicy = y.q_2.e(topStart, false)
                val indicatorHash = composer.P
                val indicatorLocals = composer.m()
                val materializedIndicator = e0.a_2.d(composer, indicatorModifier)
                if (!validApplier) {
                    S.d_2.N()
                }
                composer.e0()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.n0()
                }
                S.d_2.c0(setMeasurePolicy, composer, indicatorPolicy)
                S.d_2.c0(setLocals, composer, indicatorLocals)
                if (composer.O || composer.P() != indicatorHash) {
                    r.c_2.i(indicatorHash, composer, indicatorHash, setHash)
                }
                S.d_2.c0(setModifier, composer, materializedIndicator)
                StreamingIndicator.show(0, composer)
                composer.q(true)
            }
            // Closes, in order, the streaming group and then the column. The next composer.a0
            // opens the copy action's group inside the outer box, which stays open until the final
            // composer.q(true).
            composer.q(false)
            composer.q(true)
            composer.a0(-1537231462)
            val clipboard = callback as x0_2
            val clipboardChanged = composer.h(clipboard)
            val copyText = primary as String
            val textChanged = clipboardChanged or composer.f(copyText)
            val context = secondary as Context
            val contextChanged = textChanged or composer.h(context)
            var copyAction = composer.P()
            // CopyCodeLambda with code 0 is rebuilt when the clipboard object, the copy text or
            // the context changes, or when nothing is stored yet. A new code string therefore
            // always gets a new copy action.
            if (contextChanged || copyAction === S.m_2.a) {
                copyAction = CopyCodeLambda(clipboard, copyText, context, 0)
                composer.k0(copyAction)
            }
            val onCopy = copyAction as M3.a_2
            composer.q(false)
            // The copy button is placed through the box scope with e0.a_2.b and tagged
            // "chat-code-block-copy". It is drawn after the column, so it is emitted last inside
            // the box.
            R2_2.i(onCopy,
                androidx.compose.ui.platform.a_2.a(boxScope.a(modifier, e0.a_2.b), "chat-code-block-copy"), false,
                null, null, CodeBlockLambdas.copyButtonContent, composer, 196608, 28)
            composer.q(true)
            return
        }
        composer.U()
    }

    /**
     * Kind 2: a bar built by P.D_2.c. Its first slot is a SearchFieldLambda over the SearchState
     * in primary, the j0.n_2 in secondary and the M3.c_2 in tertiary. Its third slot is a
     * CallbackIconLambda with code 18 that calls callback.
     */
    private fun renderSearchBar(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            P.D_2.c(a0.g_2.b(-306888704,
                SearchFieldLambda(primary as SearchState, secondary as j0.n_2, tertiary as M3.c_2, 9), composer), null,
                a0.g_2.b(469358850, CallbackIconLambda(18, callback as M3.a_2), composer), null, 0.0f, null, null,
                composer, 390, 250)
            return
        }
        composer.U()
    }

    /**
     * Kind 3: two SettingsRows items separated by dividers, followed by U3.t_2.c with the tertiary
     * action. The first item runs callback. The second item shows the String in primary as its
     * extra text and runs secondary.
     */
    private fun renderStats(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            SettingsRows.item(P4.c_2.G(), q0_2.Y(2131755936, composer), null, null, callback as M3.a_2, composer, 0, 12)
            SettingsRows.divider(0, composer)
            SettingsRows.item(oc.i0(), q0_2.Y(2131756472, composer), primary as String, null, secondary as M3.a_2,
                composer, 0, 8)
            SettingsRows.divider(0, composer)
            U3.t_2.c(tertiary as M3.a_2, composer, 0)
            return
        }
        composer.U()
    }

    /**
     * Kind 4: the model update panel for the ModelDownloadState in primary. It shows a header row,
     * then one branch for state.target, then an optional error and an optional current model
     * section. callback, secondary and tertiary must all be M3.a_2 actions.
     */
    private fun renderBreakdown(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            val modifier = e0.n_2.b
            val headerModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val centerVertically = e0.b_2.r
            // Header row: title and progress indicator
            val headerPolicy = g0_2.b(y.m_2.g, centerVertically, composer, 54)
            val headerHash = composer.P
            val headerLocals = composer.m()
            val materializedHeader = e0.a_2.d(composer, headerModifier)
            val nodeFactory = D0.j.b
            val validApplier = composer.a is S.e_2
            if (!validApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val setMeasurePolicy = D0.j.f
            S.d_2.c0(setMeasurePolicy, composer, headerPolicy)
            val setLocals = D0.j.e
            S.d_2.c0(setLocals, composer, headerLocals)
            val setHash = D0.j.g
            if (composer.O || composer.P() != headerHash) {
                r.c_2.i(headerHash, composer, headerHash, setHash)
            }
            val setModifier = D0.j.d
            S.d_2.c0(setModifier, composer, materializedHeader)
            val title = q0_2.Y(2131756002, composer)
            val titleStyle = R2_2.v(composer).h
            val titleWeight = R0.z_2.n
            g6.b(title, null, 0L, 0L, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle,
                composer, 196608, 0, 65502)
            composer.a0(-242637368)
            val state = primary as ModelDownloadState
            // The 20f progress indicator appears beside the title only while isChecking is true.
            // It sits inside the composer.a0 group that composer.q(false) closes before the header
            // row ends.
            if (state.isChecking) {
                d4.a(androidx.compose.foundation.layout.c_2.n(modifier, 20f), 0L, 2f, 0L, 0, composer, 390, 26)
            }
            composer.q(false)
            composer.q(true)
            val sectionSpacing = Dimens.sectionSpacing
            y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, sectionSpacing, 1))
            val checking = state.isChecking
            val target: UpdateStatus? = state.target
            // A null target shows a prompt and a check button that runs callback. The button is
            // disabled while checking or while isBusy() is true. Each branch opens a group with
            // its own key and closes it with composer.q(false).
            if (target == null) {
                composer.a0(1122133098)
                g6.b(q0_2.Y(2131755433, composer), null, R2_2.t(composer).s, 0L, null, null, null, 0L, null, null, 0L,
                    0, false, 0, 0, null, null, composer, 0, 0, 131066)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 5f, 1))
                val enabled = !checking && !state.isBusy()
                val buttonModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
                val content = ModelLambdas.checkButtonContent
                R2_2.k(callback as M3.a_2, buttonModifier, enabled, null, null, null, null, null, null, content,
                    composer, 805306416, 504)
                composer.q(false)
            } else if (target is UpToDate) {
                composer.a0(1122884445)
                val rowPolicy = g0_2.b(y.m_2.g(Dimens.itemSpacing), centerVertically, composer, 48)
                val rowHash = composer.P
                val rowLocals = composer.m()
                val materializedRow = e0.a_2.d(composer, modifier)
                if (!validApplier) {
                    S.d_2.N()
                }
                composer.e0()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.n0()
                }
                S.d_2.c0(setMeasurePolicy, composer, rowPolicy)
                S.d_2.c0(setLocals, composer, rowLocals)
                if (composer.O || composer.P() != rowHash) {
                    r.c_2.i(rowHash, composer, rowHash, setHash)
                }
                S.d_2.c0(setModifier, composer, materializedRow)
                F2_2.b(ChatIcons.statusIcon(), q0_2.Y(2131755354, composer), null, R2_2.t(composer).a, composer, 0, 4)
                g6.b(q0_2.Z(2131756548, arrayOf<Any?>(target.version), composer), null, 0L, 0L, null, R0.z_2.m, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196608, 0, 131038)
                composer.q(true)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, sectionSpacing, 1))
                val enabled = !checking && !state.isBusy()
                val buttonModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
                val content = ModelLambdas.updateButtonContent
                R2_2.k(callback as M3.a_2, buttonModifier, enabled, null, null, null, null, null, null, content,
                    composer, 805306416, 504)
                composer.q(false)
            } else {
                // Any target that is neither null, UpToDate nor UpdateAvailable ends in the
                // exception built by S0.r_2.e, so a new UpdateStatus subtype needs its own branch
                // here.
                if (target !is UpdateAvailable) {
                    throw S0.r_2.e(-1903463332, composer, false)
                }
                composer.a0(1123934291)
                val release: ReleaseInfo = target.release
                // Four times the download size plus 64 MiB of headroom
                val requiredSpace = release.asset.size * 4L + 67108864L
                val freeSpace = state.freeSpace
                // The check is inclusive. With a 100 MiB asset (104857600 bytes), requiredSpace is
                // 419430400 + 67108864 = 486539264 bytes. Exactly that much free space still
                // enables the update button.
                val hasSpace = freeSpace >= requiredSpace
                g6.b(q0_2.Z(2131756549, arrayOf<Any?>(release.name), composer), null, 0L, 0L, null, titleWeight, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, R2_2.v(composer).i, composer, 196608, 0, 65502)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 3f, 1))
                // Three labeled rows show the installed version, the asset size and the required
                // space. Byte counts are passed through ByteFormat.format.
                InfoRows.labeledValue(q0_2.Y(2131755550, composer), target.installedVersion, composer, 0)
                InfoRows.labeledValue(q0_2.Y(2131755599, composer), ByteFormat.format(release.asset.size), composer, 0)
                InfoRows.labeledValue(q0_2.Y(2131756151, composer), ByteFormat.format(requiredSpace), composer, 0)
                composer.a0(-1903382461)
                // A warning with the formatted free space is shown only when hasSpace is false.
                // The same flag also disables the update button below.
                if (!hasSpace) {
                    g6.b(q0_2.Z(2131755768, arrayOf<Any?>(ByteFormat.format(freeSpace)), composer), null,
                        R2_2.t(composer).w, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        R2_2.v(composer).l, composer, 0, 0, 65530)
                }
                composer.q(false)
                composer.a0(-1903371400)
                // The notes heading and text appear only when U3.s_2.Z0 returns false for
                // release.notes.
                if (!U3.s_2.Z0(release.notes)) {
                    y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 5f, 1))
                    g6.b(q0_2.Y(2131756126, composer), null, 0L, 0L, null, R0.z_2.m, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, null, composer, 196608, 0, 131038)
                    val notesColor = R2_2.t(composer).s
                    val notesStyle = R2_2.v(composer).l
                    g6.b(release.notes, null, notesColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        notesStyle, composer, 0, 0, 65530)
                }
                composer.q(false)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 6f, 1))
                // The update button runs secondary, not callback. It is enabled only when the
                // state is not busy, no check is running and hasSpace is true, and its label comes
                // from ItemContentLambda with code 7 over the target.
                val enabled = !state.isBusy() && !checking && hasSpace
                val buttonModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
                val content = a0.g_2.b(-490273636, ItemContentLambda(7, target), composer)
                R2_2.b(secondary as M3.a_2, buttonModifier, enabled, null, null, null, null, null, null, content,
                    composer, 805306416, 504)
                composer.q(false)
            }
            composer.a0(-1903336320)
            // Any non-null error is drawn under the chosen branch, whatever the target state.
            val error = state.error
            if (error != null) {
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, sectionSpacing, 1))
                g6.b(error, null, R2_2.t(composer).w, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    R2_2.v(composer).l, composer, 0, 0, 65530)
            }
            composer.q(false)
            val currentModel = state.currentModel
            // When a current model is set, a divider with 7f spacing on each side is followed by a
            // heading and formatted text. A button running tertiary comes last and is enabled
            // whenever isBusy() is false, even while a check is running.
            if (currentModel != null) {
                val dividerSpacing = 7f
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, dividerSpacing, 1))
                R2_2.h(null, 0.0f, 0L, composer, 0, 7)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, dividerSpacing, 1))
                val heading = q0_2.Y(2131756025, composer)
                val headingWeight = R0.z_2.m
                val formatArgs = arrayOf<Any?>(currentModel)
                g6.b(heading, null, 0L, 0L, null, headingWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 196608, 0, 131038)
                g6.b(q0_2.Z(2131756153, formatArgs, composer), null, R2_2.t(composer).s, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
                y.e_2.b(composer, androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, sectionSpacing, 1))
                val enabled = !state.isBusy()
                val buttonModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
                val content = a0.g_2.b(-1613073148, TextContentLambda(currentModel, 5), composer)
                R2_2.k(tertiary as M3.a_2, buttonModifier, enabled, null, null, null, null, null, null, content, composer,
                    805306416, 504)
            }
            return
        }
        composer.U()
    }

    /**
     * Kind 5: a column spaced 4f apart with permission status rows for the PermissionState in
     * primary. Notifications run callback, battery exemption runs secondary, and storage access
     * runs tertiary.
     */
    private fun renderConnectionProfile(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            val spacing = y.m_2.g(4f)
            val modifier = e0.n_2.b
            val columnPolicy = y.u_2.a(spacing, e0.b_2.t, composer, 6)
            val columnHash = composer.P
            val columnLocals = composer.m()
            val materializedColumn = e0.a_2.d(composer, modifier)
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
            S.d_2.c0(D0.j.f, composer, columnPolicy)
            S.d_2.c0(D0.j.e, composer, columnLocals)
            val setHash = D0.j.g
            if (composer.O || composer.P() != columnHash) {
                r.c_2.i(columnHash, composer, columnHash, setHash)
            }
            S.d_2.c0(D0.j.d, composer, materializedColumn)
            val icon = P4.c_2.y()
            val title = q0_2.Y(2131755158, composer)
            val state = primary as PermissionState
            // The status text resource is chosen from the granted flag. The notification and
            // battery rows share one pair of texts, and the storage row uses a different pair.
            SettingsWidgets.statusRow(icon, title,
                q0_2.Y(if (state.notificationsGranted) 2131755167 else 2131755168, composer),
                state.notificationsGranted, callback as M3.a_2, composer, 0)
            SettingsWidgets.statusRow(v0.c_2.x(), q0_2.Y(2131755171, composer),
                q0_2.Y(if (state.batteryExempt) 2131755167 else 2131755168, composer), state.batteryExempt,
                secondary as M3.a_2, composer, 0)
            composer.a0(-1585707839)
            // The storage row is emitted only on API level 30 or higher. On older devices tertiary
            // is never cast or used, but the composer.a0 group is still opened and closed.
            if (Build.VERSION.SDK_INT >= 30) {
                SettingsWidgets.statusRow(InfoRows.storageIcon(), q0_2.Y(2131755159, composer),
                    q0_2.Y(if (state.storageAccess) 2131755165 else 2131755166, composer), state.storageAccess,
                    tertiary as M3.a_2, composer, 0)
            }
            composer.q(false)
            composer.q(true)
            return
        }
        composer.U()
    }

    /**
     * Kind 6: a bar from P.D_2.c. The title is a StyledTextLambda with code 11 built from the
     * String in secondary and the R0.z_2 in tertiary. The icon is a CallbackIconLambda with code
     * 24 running callback, and primary is passed as an M3.f_2.
     */
    private fun renderTitleBar(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            P.D_2.c(a0.g_2.b(1730673736, StyledTextLambda(secondary as String, 11, tertiary as R0.z_2), composer),
                null, a0.g_2.b(1194759686, CallbackIconLambda(24, callback as M3.a_2), composer), primary as M3.f_2,
                0.0f, null, null, composer, 390, 242)
            return
        }
        composer.U()
    }

    /**
     * The default case, covering every kind outside 0 to 7: a full-width row with a leading icon
     * and a weighted box holding a hint and a text field. callback is the current text, primary
     * the hint, secondary an h1, and tertiary the M3.c_2 change handler.
     */
    private fun renderBody(composer: S.q_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.E()) {
            val modifier = e0.n_2.b
            val fillWidth = androidx.compose.foundation.layout.c_2.c
            val quotedText = callback as String
            // The end padding depends on the text. An empty text gets 12f and any non-empty text
            // gets 48f, for example a single character already moves the padding to 48f.
            val rowModifier = androidx.compose.foundation.layout.a_2.o(fillWidth, 14f, 0.0f,
                if (quotedText.length == 0) 12f else 48f, 0.0f, 10)
            val centerVertically = e0.b_2.r
            val rowPolicy = g0_2.b(y.m_2.g(8f), centerVertically, composer, 54)
            val rowHash = composer.P
            val rowLocals = composer.m()
            val materializedRow = e0.a_2.d(composer, rowModifier)
            val nodeFactory = D0.j.b
            val validApplier = composer.a is S.e_2
            if (!validApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            val setMeasurePolicy = D0.j.f
            S.d_2.c0(setMeasurePolicy, composer, rowPolicy)
            val setLocals = D0.j.e
            S.d_2.c0(setLocals, composer, rowLocals)
            val setHash = D0.j.g
            if (composer.O || composer.P() != rowHash) {
                r.c_2.i(rowHash, composer, rowHash, setHash)
            }
            val setModifier = D0.j.d
            S.d_2.c0(setModifier, composer, materializedRow)
            val icon = InputIcons.leadingIcon()
            val colorScheme = E0_2.a
            val iconColor = (composer.k(colorScheme) as C0_2).s
            F2_2.b(icon, null, androidx.compose.foundation.layout.c_2.n(modifier, 18f), iconColor, composer, 432, 0)
            if (!(1.0f > 0.0)) {
                val message = S0.r_2.o("invalid weight ", 1.0f, "; must be greater than zero")
                throw IllegalArgumentException(message.toString())
            }
            // The box gets weight 1 with the fill flag true, so it takes the row width left after
            // the 18f icon and the 8f spacing.
            val element = LayoutWeightElement(oc.l(1.0f, Float.MAX_VALUE), true)
            // Weighted box holding the hint and the text field
            val boxPolicy = y.q_2.e(e0.b_2.k, false)
            val boxHash = composer.P
            val boxLocals = composer.m()
            val materializedBox = e0.a_2.d(composer, element)
            if (!validApplier) {
                S.d_2.N()
            }
            composer.e0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.n0()
            }
            S.d_2.c0(setMeasurePolicy, composer, boxPolicy)
            S.d_2.c0(setLocals, composer, boxLocals)
            if (composer.O || composer.P() != boxHash) {
                r.c_2.i(boxHash, composer, boxHash, setHash)
            }
            S.d_2.c0(setModifier, composer, materializedBox)
            composer.a0(-1229637196)
            // The hint in primary is drawn only while the text is empty. It is capped by the 1
            // passed in the max lines position, and sits in the same box as the field, behind it.
            if (quotedText.length == 0) {
                val hintStyle = (composer.k(P6.a) as O6).k
                val hintColor = (composer.k(colorScheme) as C0_2).s
                g6.b(primary as String, null, hintColor, 0L, null, null, null, 0L, null, null, 0L, 2, false, 1, 0, null,
                    hintStyle, composer, 0, 3120, 55290)
            }
            composer.q(false)
            val fieldModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            // The field style copies the style from P6.a and overrides only its color with the
            // scheme's q color. The cursor brush is built from the scheme's a color.
            val textStyle = M0.M.a((composer.k(P6.a) as O6).k, (composer.k(colorScheme) as C0_2).q, 0L, null, null,
                0L, 0, 0, 0L, null, null, 16777214)
            val cursorBrush = l0.P_2((composer.k(colorScheme) as C0_2).a)
            val keyboardOptions = i0_2(null, 0, 3, 119)
            composer.a0(-1229602716)
            val focus = secondary as h1
            val focusChanged = composer.f(focus)
            var doneAction = composer.P()
            // The KeyboardActionLambda with code 28 captures the h1 in secondary and is rebuilt
            // only when that object changes per composer.f. It is the first argument of F.h0_2,
            // the keyboard actions passed to the field.
            if (focusChanged || doneAction === S.m_2.a) {
                doneAction = KeyboardActionLambda(28, focus)
                composer.k0(doneAction)
            }
            val onDone = doneAction as M3.c_2
            composer.q(false)
            val keyboardActions = F.h0_2(onDone, null, 47)
            F.j.b(quotedText, tertiary as M3.c_2, fieldModifier, false, false, textStyle, keyboardOptions,
                keyboardActions, true, 0, 0, null, null, null, cursorBrush, null, composer, 102236544, 0, 48664)
            // Closes the weighted box and then the row, in reverse of their opening order.
            composer.q(true)
            composer.q(true)
            return
        }
        composer.U()
    }

    /**
     * composerArg must be an S.q_2 and changedArg a Number, or the casts throw. Kinds 0 to 7 each
     * map to one render method, and any other value, such as 8 or -1, falls to renderBody. The
     * result is always y3.y_2.a.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as S.q_2
        val changed = (changedArg as Number).toInt()
        when (kind) {
            0 -> renderInputFields(composer, changed)
            1 -> renderCodeBlock(composer, changed)
            2 -> renderSearchBar(composer, changed)
            3 -> renderStats(composer, changed)
            4 -> renderBreakdown(composer, changed)
            5 -> renderConnectionProfile(composer, changed)
            6 -> renderTitleBar(composer, changed)
            7 -> renderContent(composer, changed)
            else -> renderBody(composer, changed)
        }
        return y3.y_2.a
    }
}
