/*
 * The app languages a user can pick: "system" follows the device locale, and the app ships its
 * texts in English and Russian.
 */
package locale

object LanguageCatalog {
    val codes: List<String> = listOf("system", "en", "ru")
}
