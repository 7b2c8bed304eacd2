/*
 * A notice the provider settings show above the sign-in methods.
 */
package app.settings2

data class UiNotice(val message: String)
