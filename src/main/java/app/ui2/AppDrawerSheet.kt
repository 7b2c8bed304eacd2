/*
 * The drawer sheet AppRootContent (Java) draws its body in: material3's ModalDrawerSheet, whose
 * compiled name Java cannot spell (its Dp and Color parameters mangle it), so AppRootContent calls
 * it through this function.
 */
package app.ui2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AppDrawerSheet(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    ModalDrawerSheet(modifier, content = content)
}

/**
 * The chat screen's surface (AppScreen, Java): material3's Surface in the theme's background
 * colour, whose compiled name Java cannot spell either.
 */
@Composable
fun AppScreenSurface(modifier: Modifier, content: @Composable () -> Unit) {
    androidx.compose.material3.Surface(modifier, color = androidx.compose.material3.MaterialTheme.colorScheme.background, content = content)
}
