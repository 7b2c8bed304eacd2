/*
 * Builds one render pass of a settings screen: it reads the current preferences, session status
 * and UI permission state. It then pairs each editable preference with a setter object bound to
 * AppSettingsRepository, and each screen link with a NavigationActions object over dataSource.
 * Control runs from invoke into renderSettings, which ends by handing every value and callback by
 * position to LazyHeader.render. All objects built in a pass share the settingsEditor, dataSource
 * and context captured at construction. Every bracketed block runs on every pass and no branch
 * skips one, so the sequence of composer calls is the same each time; only the object creation
 * inside a block depends on a condition.
 */
package app.runtime.actions

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.LlmcodeSession
import app.chat.ModelRepository
import app.settings.AppSettingsRepository
import app.settings.Preferences
import app.settings2.LazyHeader
import app.settings2.ProviderSettingsViewModel
import app.settings2.SettingsState
import app.ui2.NavigationActions
import com.dalvaro.andcode.AndCodeApplication
import kotlin.reflect.KFunction

/** The settings route's content under the name the navigation graph gives it. */
typealias SettingsRouteContent = SettingsScreen

class SettingsScreen(
  stateHolder: ProviderSettingsViewModel,
  context: Context,
  enabledProvider: () -> Any?,
  secondaryEnabledProvider: () -> Any?,
  settingsProvider: () -> Any?,
  settingsEditor: AppSettingsRepository,
  actionHandler: (Any?) -> Any?,
  accountName: String,
  navigationCallback: () -> Any?,
  backAction: () -> Any?,
  dataSource: NavHostController,
  logoutAction: () -> Any?,
) : RouteContent() {
  /** Constructor parameters are stored unchanged. */
  @JvmField val stateHolder: ProviderSettingsViewModel = stateHolder
  @JvmField val context: Context = context
  /**
   * Called on every render pass, and the result is cast to Boolean, so a provider that returns
   * anything else makes renderSettings throw ClassCastException.
   */
  @JvmField val enabledProvider: () -> Any? = enabledProvider
  @JvmField val secondaryEnabledProvider: () -> Any? = secondaryEnabledProvider
  /**
   * Called once for each of the nineteen preference reads in renderSettings; every read casts a
   * fresh result to Preferences, so the values come from separate calls rather than from one
   * shared snapshot.
   */
  @JvmField val settingsProvider: () -> Any? = settingsProvider
  /**
   * Target of every preference setter built in renderSettings, whether through a method-name
   * reference, Callback1Adapter or ActionDispatcher; editor0 through editor10 are all this same
   * field.
   */
  @JvmField val settingsEditor: AppSettingsRepository = settingsEditor
  @JvmField val actionHandler: (Any?) -> Any? = actionHandler
  @JvmField val accountName: String = accountName
  @JvmField val navigationCallback: () -> Any? = navigationCallback
  @JvmField val backAction: () -> Any? = backAction
  /**
   * Shared by every NavigationActions object in renderSettings; those objects differ only by the
   * integer code they are given alongside it.
   */
  @JvmField val dataSource: NavHostController = dataSource
  /**
   * Passed straight through to LazyHeader.render, between navigation22 and navigation20.
   */
  @JvmField val logoutAction: () -> Any? = logoutAction

  /** The page from a destination's content lambda; the destination's backStackEntry is not read. */
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = renderSettings(scope, currentComposer)

  /** Closes the current group and opens the next, then reports whether [value] changed. */
  private fun nextGroup(composer: Composer, key: Int, value: Any?): Boolean {
    composer.endReplaceGroup()
    composer.startReplaceGroup(key)
    return composer.changed(value)
  }

  // Each callback is cached in the composition and rebuilt only when its inputs change.
  @Composable
  private fun renderSettings(composableScope: AnimatedContentScope, composer: Composer) {
    // settingsState is read only once, near the end of the pass, for its permissionGranted flag
    // after its value is cast to SettingsState.
    val settingsState = stateHolder.uiState.collectAsState()
    val applicationContext = context.applicationContext
    // The application context must be an AndCodeApplication or this cast throws; auth is later
    // read through value as the current session.
    val auth = (applicationContext as AndCodeApplication).authRepository.sessionState.collectAsState()
    // Both flags are fetched fresh on each pass rather than kept in fields, so they reflect
    // whatever the providers return at render time.
    val accountEnabled = enabledProvider.invoke() as Boolean

    val secondaryEnabled = secondaryEnabledProvider.invoke() as Boolean

    val analyticsEnabled = (settingsProvider.invoke() as Preferences).analyticsEnabled

    composer.startReplaceGroup(1552916691)
    // Each setter block follows one pattern: take settingsEditor, run the editor check, read the
    // stored slot, and build a new setter only if the check is true or the slot is identical to
    // `empty`. For example, on a pass where the check is false and the slot already holds an
    // earlier adapter, the condition is false and that adapter is used as it is.
    val editor0 = settingsEditor
    val editorChanged0 = composer.changed(editor0)
    var analyticsSlot = composer.rememberedValue()
    val empty = Composer.Empty

    // The editor check has already run in the statement before, so it happens on every pass no
    // matter which way `||` decides.
    if (editorChanged0 || analyticsSlot === empty) {
      // The JVM descriptor "(Z)V" names a method that takes one boolean and returns void,
      // matching setAnalyticsEnabled; the leading 1 and the trailing 0 are passed through without
      // being examined here.
      analyticsSlot = SettingsSetterReference(1, editor0, AppSettingsRepository::class.java, "setAnalyticsEnabled", "setAnalyticsEnabled(Z)V", 0, 9)
      composer.updateRememberedValue(analyticsSlot)
    }

    // The stored object must satisfy this cast and the later cast to analyticsCallback, or a
    // ClassCastException is thrown on the pass that reads it.
    val analyticsSetter = analyticsSlot as KFunction<*>

    composer.endReplaceGroup()

    val localRuntimeIdleStopEnabled = (settingsProvider.invoke() as Preferences).localRuntimeIdleStopEnabled

    composer.startReplaceGroup(1552921982)
    val editor1 = settingsEditor
    val editorChanged1 = composer.changed(editor1)
    var idleStopSlot = composer.rememberedValue()

    if (editorChanged1 || idleStopSlot === empty) {
      // Same shape as the analytics block, but built through SettingsSetterReference; across these
      // blocks only the method name, descriptor and final integer differ, with the final integer
      // running from 1 to 8 and setAutoArchiveMaxSessions taking 0.
      idleStopSlot = SettingsSetterReference(1, editor1, AppSettingsRepository::class.java, "setLocalRuntimeIdleStopEnabled", "setLocalRuntimeIdleStopEnabled(Z)V", 0, 1)
      composer.updateRememberedValue(idleStopSlot)
    }

    val idleStopSetter = idleStopSlot as KFunction<*>

    composer.endReplaceGroup()

    // session is nullable: with no session, externalRuntimeStatus is null and is passed to the
    // header as null.
    val session = auth.value as LlmcodeSession?
    val externalRuntimeStatus = session?.email

    val guestBrowserAgentControlEnabled = (settingsProvider.invoke() as Preferences).guestBrowserAgentControlEnabled

    composer.startReplaceGroup(1552950690)
    val editor2 = settingsEditor
    val editorChanged2 = composer.changed(editor2)
    var guestBrowserSlot = composer.rememberedValue()

    if (editorChanged2 || guestBrowserSlot === empty) {
      guestBrowserSlot = SettingsSetterReference(1, editor2, AppSettingsRepository::class.java, "setGuestBrowserAgentControlEnabled", "setGuestBrowserAgentControlEnabled(Z)V", 0, 2)
      composer.updateRememberedValue(guestBrowserSlot)
    }

    val guestBrowserSetter = guestBrowserSlot as KFunction<*>

    composer.endReplaceGroup()

    val androidDeviceControlEnabled = (settingsProvider.invoke() as Preferences).androidDeviceControlEnabled

    composer.startReplaceGroup(1552956446)
    val editor3 = settingsEditor
    val editorChanged3 = composer.changed(editor3)
    var deviceControlSlot = composer.rememberedValue()

    if (editorChanged3 || deviceControlSlot === empty) {
      deviceControlSlot = SettingsSetterReference(1, editor3, AppSettingsRepository::class.java, "setAndroidDeviceControlEnabled", "setAndroidDeviceControlEnabled(Z)V", 0, 3)
      composer.updateRememberedValue(deviceControlSlot)
    }

    val deviceControlSetter = deviceControlSlot as KFunction<*>

    composer.endReplaceGroup()

    val androidApkInstallEnabled = (settingsProvider.invoke() as Preferences).androidApkInstallEnabled

    composer.startReplaceGroup(1552961787)
    val editor4 = settingsEditor
    val editorChanged4 = composer.changed(editor4)
    var apkInstallSlot = composer.rememberedValue()

    if (editorChanged4 || apkInstallSlot === empty) {
      apkInstallSlot = SettingsSetterReference(1, editor4, AppSettingsRepository::class.java, "setAndroidApkInstallEnabled", "setAndroidApkInstallEnabled(Z)V", 0, 4)
      composer.updateRememberedValue(apkInstallSlot)
    }

    val apkInstallSetter = apkInstallSlot as KFunction<*>

    composer.endReplaceGroup()

    // No setter is built for these values at this point; their setters are created further down as
    // Callback1Adapter or ActionDispatcher objects and are matched to them only by argument
    // position in the render call.
    val textOption = (settingsProvider.invoke() as Preferences).theme

    val contextOption = (settingsProvider.invoke() as Preferences).language

    val countValue = (settingsProvider.invoke() as Preferences).uiFontSize

    val limitValue = (settingsProvider.invoke() as Preferences).codeFontSize

    val choiceOption = (settingsProvider.invoke() as Preferences).syntaxTheme

    val hapticsEnabled = (settingsProvider.invoke() as Preferences).hapticsEnabled

    composer.startReplaceGroup(1553019313)
    val editor5 = settingsEditor
    val editorChanged5 = composer.changed(editor5)
    var hapticsSlot = composer.rememberedValue()

    if (editorChanged5 || hapticsSlot === empty) {
      hapticsSlot = SettingsSetterReference(1, editor5, AppSettingsRepository::class.java, "setHapticsEnabled", "setHapticsEnabled(Z)V", 0, 5)
      composer.updateRememberedValue(hapticsSlot)
    }

    val hapticsSetter = hapticsSlot as KFunction<*>

    composer.endReplaceGroup()

    val modeOption = (settingsProvider.invoke() as Preferences).toolCallDetailLevel

    val featureEnabled = (settingsProvider.invoke() as Preferences).autoExpandReasoning

    val selectionOption = (settingsProvider.invoke() as Preferences).sendBehavior

    val extraFeatureEnabled = (settingsProvider.invoke() as Preferences).enterToSend

    val autoArchiveStaleEnabled = (settingsProvider.invoke() as Preferences).autoArchiveStaleEnabled

    composer.startReplaceGroup(1553048954)
    val editor6 = settingsEditor
    val editorChanged6 = composer.changed(editor6)
    var staleEnabledSlot = composer.rememberedValue()

    if (editorChanged6 || staleEnabledSlot === empty) {
      staleEnabledSlot = SettingsSetterReference(1, editor6, AppSettingsRepository::class.java, "setAutoArchiveStaleEnabled", "setAutoArchiveStaleEnabled(Z)V", 0, 6)
      composer.updateRememberedValue(staleEnabledSlot)
    }

    val staleEnabledSetter = staleEnabledSlot as KFunction<*>

    composer.endReplaceGroup()

    // The stale-days and max-sessions setters use the descriptor "(I)V", so they take an int
    // rather than a boolean, unlike the enable flags next to them.
    val autoArchiveStaleDays = (settingsProvider.invoke() as Preferences).autoArchiveStaleDays

    composer.startReplaceGroup(1553054007)
    val editor7 = settingsEditor
    val editorChanged7 = composer.changed(editor7)
    var staleDaysSlot = composer.rememberedValue()

    if (editorChanged7 || staleDaysSlot === empty) {
      staleDaysSlot = SettingsSetterReference(1, editor7, AppSettingsRepository::class.java, "setAutoArchiveStaleDays", "setAutoArchiveStaleDays(I)V", 0, 7)
      composer.updateRememberedValue(staleDaysSlot)
    }

    val staleDaysSetter = staleDaysSlot as KFunction<*>

    composer.endReplaceGroup()

    val autoArchiveMaxSessionsEnabled = (settingsProvider.invoke() as Preferences).autoArchiveMaxSessionsEnabled

    composer.startReplaceGroup(1553059840)
    val editor8 = settingsEditor
    val editorChanged8 = composer.changed(editor8)
    var maxSessionsEnabledSlot = composer.rememberedValue()

    if (editorChanged8 || maxSessionsEnabledSlot === empty) {
      maxSessionsEnabledSlot = SettingsSetterReference(1, editor8, AppSettingsRepository::class.java, "setAutoArchiveMaxSessionsEnabled", "setAutoArchiveMaxSessionsEnabled(Z)V", 0, 8)
      composer.updateRememberedValue(maxSessionsEnabledSlot)
    }

    val maxSessionsEnabledSetter = maxSessionsEnabledSlot as KFunction<*>

    composer.endReplaceGroup()

    val autoArchiveMaxSessions = (settingsProvider.invoke() as Preferences).autoArchiveMaxSessions

    composer.startReplaceGroup(1553065273)
    val editor9 = settingsEditor
    val editorChanged9 = composer.changed(editor9)
    var maxSessionsSlot = composer.rememberedValue()

    if (editorChanged9 || maxSessionsSlot === empty) {
      // The only setter in this family built with a final integer of 0; the others use 1 through
      // 8.
      maxSessionsSlot = SettingsSetterReference(1, editor9, AppSettingsRepository::class.java, "setAutoArchiveMaxSessions", "setAutoArchiveMaxSessions(I)V", 0, 0)
      composer.updateRememberedValue(maxSessionsSlot)
    }

    val maxSessionsSetter = maxSessionsSlot as KFunction<*>

    composer.endReplaceGroup()

    // Taken from settingsState rather than from Preferences; permissionSnapshot is the last value
    // passed to the render call before composer.
    val permissionSnapshot = (settingsState.value as SettingsState).permissionGranted

    val analyticsCallback = analyticsSetter as (Any?) -> Any?

    val idleStopCallback = idleStopSetter as (Any?) -> Any?

    composer.startReplaceGroup(1552929120)
    // The first navigation block checks dataSource explicitly, while later blocks take their
    // rebuild flag from nextGroup, called with composer, a number and navController.
    val navController = dataSource

    val navChanged12 = composer.changed(navController)
    var navigationSlot12 = composer.rememberedValue()

    if (navChanged12 || navigationSlot12 === empty) {
      // Codes are not created in numeric order: 12, 13, 16, 17, 18 and 19, then 21, 22, 20, 23 and
      // 24, then 14 and 15. Each object is passed through its own variable, so moving a block does
      // not change which code reaches which render argument.
      navigationSlot12 = NavigationActions(navController, 12)
      composer.updateRememberedValue(navigationSlot12)
    }

    val navigation12 = navigationSlot12 as () -> Any?

    // The Boolean from this call stands in for the separate explicit check used in the first
    // navigation block and, together with the `empty` comparison, decides whether a new
    // NavigationActions is built.
    val navChanged13 = nextGroup(composer, 1552935977, navController)
    var navigationSlot13 = composer.rememberedValue()

    if (navChanged13 || navigationSlot13 === empty) {
      navigationSlot13 = NavigationActions(navController, 13)
      composer.updateRememberedValue(navigationSlot13)
    }

    val navigation13 = navigationSlot13 as () -> Any?

    val navChanged16 = nextGroup(composer, 1552931618, navController)
    var navigationSlot16 = composer.rememberedValue()

    if (navChanged16 || navigationSlot16 === empty) {
      navigationSlot16 = NavigationActions(navController, 16)
      composer.updateRememberedValue(navigationSlot16)
    }

    val navigation16 = navigationSlot16 as () -> Any?

    val navChanged17 = nextGroup(composer, 1552938977, navController)
    var navigationSlot17 = composer.rememberedValue()

    if (navChanged17 || navigationSlot17 === empty) {
      navigationSlot17 = NavigationActions(navController, 17)
      composer.updateRememberedValue(navigationSlot17)
    }

    val navigation17 = navigationSlot17 as () -> Any?

    val navChanged18 = nextGroup(composer, 1552941674, navController)
    var navigationSlot18 = composer.rememberedValue()

    if (navChanged18 || navigationSlot18 === empty) {
      navigationSlot18 = NavigationActions(navController, 18)
      composer.updateRememberedValue(navigationSlot18)
    }

    val navigation18 = navigationSlot18 as () -> Any?

    val navChanged19 = nextGroup(composer, 1552944639, navController)
    var navigationSlot19 = composer.rememberedValue()

    if (navChanged19 || navigationSlot19 === empty) {
      navigationSlot19 = NavigationActions(navController, 19)
      composer.updateRememberedValue(navigationSlot19)
    }

    val navigation19 = navigationSlot19 as () -> Any?

    composer.endReplaceGroup()

    val guestBrowserCallback = guestBrowserSetter as (Any?) -> Any?

    val deviceControlCallback = deviceControlSetter as (Any?) -> Any?

    val apkInstallCallback = apkInstallSetter as (Any?) -> Any?

    composer.startReplaceGroup(1552964938)

    // `or` evaluates both checks on every pass, whereas `||` would skip the context check whenever
    // the scope check was true; either check being true leads to a new ModelRepository.
    val contextChanged4 = composer.changed(composableScope) or composer.changed(context)
    var contextActionSlot4 = composer.rememberedValue()

    if (contextChanged4 || contextActionSlot4 === empty) {
      // Both context actions wrap the same composableScope and context and differ only by the
      // code, 4 versus 5.
      contextActionSlot4 = ModelRepository(composableScope, context, 4)
      composer.updateRememberedValue(contextActionSlot4)
    }

    val contextAction4 = contextActionSlot4 as () -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1552972690)

    val contextChanged5 = composer.changed(composableScope) or composer.changed(context)
    var contextActionSlot5 = composer.rememberedValue()

    if (contextChanged5 || contextActionSlot5 === empty) {
      contextActionSlot5 = ModelRepository(composableScope, context, 5)
      composer.updateRememberedValue(contextActionSlot5)
    }

    val contextAction5 = contextActionSlot5 as () -> Any?

    val navChanged21 = nextGroup(composer, 1552980003, navController)
    var navigationSlot21 = composer.rememberedValue()

    if (navChanged21 || navigationSlot21 === empty) {
      navigationSlot21 = NavigationActions(navController, 21)
      composer.updateRememberedValue(navigationSlot21)
    }

    val navigation21 = navigationSlot21 as () -> Any?

    val navChanged22 = nextGroup(composer, 1552982684, navController)
    var navigationSlot22 = composer.rememberedValue()

    if (navChanged22 || navigationSlot22 === empty) {
      navigationSlot22 = NavigationActions(navController, 22)
      composer.updateRememberedValue(navigationSlot22)
    }

    val navigation22 = navigationSlot22 as () -> Any?

    val navChanged20 = nextGroup(composer, 1552986558, navController)
    var navigationSlot20 = composer.rememberedValue()

    if (navChanged20 || navigationSlot20 === empty) {
      navigationSlot20 = NavigationActions(navController, 20)
      composer.updateRememberedValue(navigationSlot20)
    }

    val navigation20 = navigationSlot20 as () -> Any?

    val navChanged23 = nextGroup(composer, 1552989094, navController)
    var navigationSlot23 = composer.rememberedValue()

    if (navChanged23 || navigationSlot23 === empty) {
      navigationSlot23 = NavigationActions(navController, 23)
      composer.updateRememberedValue(navigationSlot23)
    }

    val navigation23 = navigationSlot23 as () -> Any?

    val navChanged24 = nextGroup(composer, 1552991712, navController)
    var navigationSlot24 = composer.rememberedValue()

    if (navChanged24 || navigationSlot24 === empty) {
      navigationSlot24 = NavigationActions(navController, 24)
      composer.updateRememberedValue(navigationSlot24)
    }

    val navigation24 = navigationSlot24 as () -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1552995727)
    val editor10 = settingsEditor

    val editorChanged10 = composer.changed(editor10)
    var textOptionSlot = composer.rememberedValue()

    if (editorChanged10 || textOptionSlot === empty) {
      // The Callback1Adapter codes over editor10 pair with values as follows: 3 textOption, 4
      // countValue, 5 limitValue, 6 choiceOption, 7 modeOption, 0 featureEnabled, 1
      // selectionOption and 2 extraFeatureEnabled, a pairing that exists only through argument
      // position in the render call.
      textOptionSlot = Callback1Adapter(editor10, 3)
      composer.updateRememberedValue(textOptionSlot)
    }

    val textOptionSetter = textOptionSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1552999615)

    // The contextOption setter also depends on context, so it is rebuilt when either check is
    // true, and `or` makes both checks run.
    val editorOrContextChanged = composer.changed(editor10) or composer.changed(context)
    var contextOptionSlot = composer.rememberedValue()

    if (editorOrContextChanged || contextOptionSlot === empty) {
      // Built from editor10, code 8 and context, unlike the other option setters, which take only
      // the editor and a code.
      contextOptionSlot = Callback1Adapter(editor10, 8, context)
      composer.updateRememberedValue(contextOptionSlot)
    }

    val contextOptionSetter = contextOptionSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553006836)

    val editorChanged12 = composer.changed(editor10)
    var countValueSlot = composer.rememberedValue()

    if (editorChanged12 || countValueSlot === empty) {
      countValueSlot = Callback1Adapter(editor10, 4)
      composer.updateRememberedValue(countValueSlot)
    }

    val countValueSetter = countValueSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553010934)

    val editorChanged13 = composer.changed(editor10)
    var limitValueSlot = composer.rememberedValue()

    if (editorChanged13 || limitValueSlot === empty) {
      limitValueSlot = Callback1Adapter(editor10, 5)
      composer.updateRememberedValue(limitValueSlot)
    }

    val limitValueSetter = limitValueSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553014997)

    val editorChanged14 = composer.changed(editor10)
    var choiceOptionSlot = composer.rememberedValue()

    if (editorChanged14 || choiceOptionSlot === empty) {
      choiceOptionSlot = Callback1Adapter(editor10, 6)
      composer.updateRememberedValue(choiceOptionSlot)
    }

    val choiceOptionSetter = choiceOptionSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    val hapticsCallback = hapticsSetter as (Any?) -> Any?

    composer.startReplaceGroup(1553023997)

    val editorChanged15 = composer.changed(editor10)
    var modeOptionSlot = composer.rememberedValue()

    if (editorChanged15 || modeOptionSlot === empty) {
      modeOptionSlot = Callback1Adapter(editor10, 7)
      composer.updateRememberedValue(modeOptionSlot)
    }

    val modeOptionSetter = modeOptionSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553029053)

    val editorChanged16 = composer.changed(editor10)
    var featureEnabledSlot = composer.rememberedValue()

    if (editorChanged16 || featureEnabledSlot === empty) {
      featureEnabledSlot = Callback1Adapter(editor10, 0)
      composer.updateRememberedValue(featureEnabledSlot)
    }

    val featureEnabledSetter = featureEnabledSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553033430)

    val editorChanged17 = composer.changed(editor10)
    var selectionOptionSlot = composer.rememberedValue()

    if (editorChanged17 || selectionOptionSlot === empty) {
      selectionOptionSlot = Callback1Adapter(editor10, 1)
      composer.updateRememberedValue(selectionOptionSlot)
    }

    val selectionOptionSetter = selectionOptionSlot as (Any?) -> Any?

    composer.endReplaceGroup()

    composer.startReplaceGroup(1553037493)

    val editorChanged18 = composer.changed(editor10)
    var extraFeatureEnabledSlot = composer.rememberedValue()

    if (editorChanged18 || extraFeatureEnabledSlot === empty) {
      extraFeatureEnabledSlot = Callback1Adapter(editor10, 2)
      composer.updateRememberedValue(extraFeatureEnabledSlot)
    }

    val extraFeatureEnabledSetter = extraFeatureEnabledSlot as (Any?) -> Any?

    // These two navigation blocks sit inside the extra-feature bracket, and their results are
    // passed just before the auto-archive values.
    val navChanged14 = nextGroup(composer, 1553039981, navController)
    var navigationSlot14 = composer.rememberedValue()

    if (navChanged14 || navigationSlot14 === empty) {
      navigationSlot14 = NavigationActions(navController, 14)
      composer.updateRememberedValue(navigationSlot14)
    }

    val navigation14 = navigationSlot14 as () -> Any?

    val navChanged15 = nextGroup(composer, 1553043114, navController)
    var navigationSlot15 = composer.rememberedValue()

    if (navChanged15 || navigationSlot15 === empty) {
      navigationSlot15 = NavigationActions(navController, 15)
      composer.updateRememberedValue(navigationSlot15)
    }

    val navigation15 = navigationSlot15 as () -> Any?

    composer.endReplaceGroup()

    // These four casts turn the auto-archive setters into the callback type that render expects;
    // each stored object must satisfy both this cast and its earlier one.
    val staleEnabledCallback = staleEnabledSetter as (Any?) -> Any?

    val staleDaysCallback = staleDaysSetter as (Any?) -> Any?

    val maxSessionsEnabledCallback = maxSessionsEnabledSetter as (Any?) -> Any?

    val maxSessionsCallback = maxSessionsSetter as (Any?) -> Any?

    // Every argument is positional and many share a type, so swapping two navigation actions or
    // two setters still compiles but wires the wrong control; each value comes just before its
    // setter, as analyticsEnabled does before analyticsCallback. The literal false after
    // hapticsCallback and the trailing integers are the same on every pass.
    LazyHeader.render(
      accountEnabled,
      secondaryEnabled,
      actionHandler,
      analyticsEnabled,
      analyticsCallback,
      localRuntimeIdleStopEnabled,
      idleStopCallback,
      accountName,
      navigationCallback,
      backAction,
      navigation12,
      navigation13,
      navigation16,
      externalRuntimeStatus,
      navigation17,
      navigation18,
      navigation19,
      guestBrowserAgentControlEnabled,
      guestBrowserCallback,
      androidDeviceControlEnabled,
      deviceControlCallback,
      androidApkInstallEnabled,
      apkInstallCallback,
      contextAction4,
      contextAction5,
      navigation21,
      navigation22,
      logoutAction,
      navigation20,
      navigation23,
      navigation24,
      textOption,
      textOptionSetter,
      contextOption,
      contextOptionSetter,
      countValue,
      countValueSetter,
      limitValue,
      limitValueSetter,
      choiceOption,
      choiceOptionSetter,
      hapticsEnabled,
      hapticsCallback,
      false,
      modeOption,
      modeOptionSetter,
      featureEnabled,
      featureEnabledSetter,
      selectionOption,
      selectionOptionSetter,
      extraFeatureEnabled,
      extraFeatureEnabledSetter,
      navigation14,
      navigation15,
      autoArchiveStaleEnabled,
      staleEnabledCallback,
      autoArchiveStaleDays,
      staleDaysCallback,
      autoArchiveMaxSessionsEnabled,
      maxSessionsEnabledCallback,
      autoArchiveMaxSessions,
      maxSessionsCallback,
      permissionSnapshot,
    )
  }
}
