/*
 * A setting offered as one choice of a list: AppCallback switches it on through [update], and the
 * list names it by its string resource in settingOptionLabels.
 */
package app.settings

class SettingOption(@JvmField val update: (AppSettingsRepository, Boolean) -> Unit)

/** The string resource naming each option; an option without an entry has no label. */
val settingOptionLabels: Map<SettingOption, Int> = emptyMap()
