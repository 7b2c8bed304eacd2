/*
 * One entry of an actions menu (ComposableRenderer kind 24).
 */
package app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuEntry(val icon: ImageVector, val title: String, val subtitle: String, val isDestructive: Boolean = false)
