/*
 * A snapshot of the app's display and editing preferences, as FieldSelector's kinds read them.
 */
package preferences

/**
 * Every field has a default, so AppPreferences() alone is a complete snapshot: system theme, no
 * accent or selected provider and model, dynamic colour on, font scale 1, editor text 14 and
 * terminal text 13, and no pinned models. To change one setting, copy() the snapshot with that
 * field replaced.
 */
data class AppPreferences(
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val onboardingCompleted: Boolean = false,
    val themeMode: String = "system",
    val accentColor: Int? = null,
    val dynamicColor: Boolean = true,
    val fontScale: Float = 1f,
    val editorFontSize: Int = 14,
    val wordWrap: Boolean = false,
    val showLineNumbers: Boolean = true,
    val keepScreenOn: Boolean = false,
    val hapticFeedback: Boolean = true,
    val terminalFontSize: Int = 13,
    val notificationsEnabled: Boolean = true,
    val autoScrollMessages: Boolean = true,
    val pinnedModels: List<String> = emptyList(),
    val showReasoning: Boolean = true,
    val showToolOutput: Boolean = true,
    val compactMessages: Boolean = false,
    val sendOnEnter: Boolean = false,
)
