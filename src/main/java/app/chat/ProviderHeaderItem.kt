/*
 * Builds the composable lazy-list item that labels a provider section, in the primary colour and
 * medium label style. The integer kind picks one of two spacing variants, and the count shown is
 * the size of whatever list is passed in.
 */
package app.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ui.theme.Dimens
import com.dalvaro.andcode.core.api.OpenCodeProvider

/**
 * Lazy list header for a provider section: the provider name followed by the item count.
 */
fun providerHeaderItem(
    provider: OpenCodeProvider,
    items: List<*>,
    kind: Int,
): @Composable LazyItemScope.() -> Unit =
    when (kind) {
        // Kind 0 uses fixed 8 dp top and 4 dp bottom padding with the style's default weight. Any
        // other value, including negatives, takes the else branch.
        0 -> {
            {
                Text(
                    text = "${provider.name} (${items.size})",
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        else -> {
            {
                // This variant takes its padding from the shared Dimens section-header values and
                // forces medium weight, so it follows theme dimension changes.
                Text(
                    text = "${provider.name} (${items.size})",
                    modifier = Modifier.padding(top = Dimens.sectionHeaderTop, bottom = Dimens.sectionHeaderBottom),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
