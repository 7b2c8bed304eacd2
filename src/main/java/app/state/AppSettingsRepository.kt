/*
 * The navigator ChoiceScoreMapper reads whether a transition is a pop from: navigation-compose's
 * ComposeNavigator.
 */
package app.state

typealias AppSettingsRepository = androidx.navigation.compose.ComposeNavigator
