/*
 * Hands a value chosen on the settings page to the app settings repository; code picks the
 * setting: 0 reasoning expanded, 1 send behaviour, 2 enter sends, 3 theme, 4 text size, 5 code
 * text size, 6 code colours, 7 tool call detail.
 */
package app.runtime.actions

import app.settings.AppSettingsRepository

class Callback1Adapter(private val editor: AppSettingsRepository, private val code: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (code) {
            0 -> editor.setAutoExpandReasoning(value as Boolean)
            1 -> editor.setSendBehavior(value as String)
            2 -> editor.setEnterToSend(value as Boolean)
            3 -> editor.setTheme(value as String)
            4 -> editor.setUiFontSize(value as Int)
            5 -> editor.setCodeFontSize(value as Int)
            6 -> editor.setSyntaxTheme(value as String)
            else -> editor.setToolCallDetailLevel(value as String)
        }
        return Unit
    }
}
