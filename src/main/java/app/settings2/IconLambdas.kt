/*
 * The composable blocks of ComposableLambdaHolder's and InsightsLambdaHolder's lambdas: each
 * instance draws the icon of one settings row (IconLambdas and IconLambdaSources are the two
 * groups the holders take them from).
 */
package app.settings2

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.graphics.vector.ImageVector

/** A row's icon as a composable block (composer, changed). */
open class RowIconLambda internal constructor(private val icon: () -> ImageVector) : (Composer, Int) -> Unit {
    /**
     * The icon function is called each time the block draws, so the vector is read when the row
     * composes, not when the instance is built. No content description is given, so the row's text
     * is left to describe it.
     */
    private val draw: @Composable () -> Unit = { Icon(icon(), contentDescription = null) }

    /**
     * Runs the block with the caller's composer and changed flags, so the icon joins the caller's
     * composition. The cast requires draw to be a ComposableLambda at run time.
     */
    override fun invoke(composer: Composer, changed: Int) {
        (draw as ComposableLambda).invoke(composer, changed)
    }
}

class IconLambdas private constructor(icon: () -> ImageVector) : RowIconLambda(icon) {
    companion object {
        @JvmField val routerIconFn = IconLambdas { Icons.Filled.Router }
        @JvmField val accountFn = IconLambdas { Icons.Filled.Public }
        @JvmField val sshFn = IconLambdas { Icons.Filled.Build }
        @JvmField val insightsFn = IconLambdas { Icons.Filled.Insights }
        @JvmField val advancedFn = IconLambdas { Icons.Filled.Build }
    }
}

/**
 * Built the same way as IconLambdas. packagesFn and autoUpdateFn both draw the terminal icon.
 */
class IconLambdaSources private constructor(icon: () -> ImageVector) : RowIconLambda(icon) {
    companion object {
        @JvmField val gitHubFn = IconLambdaSources { Icons.Filled.Code }
        @JvmField val packagesFn = IconLambdaSources { Icons.Filled.Terminal }
        @JvmField val powerFn = IconLambdaSources { Icons.Filled.PowerSettingsNew }
        @JvmField val autoUpdateFn = IconLambdaSources { Icons.Filled.Terminal }
        @JvmField val notificationsFn = IconLambdaSources { Icons.Filled.Notifications }
    }
}
